/*
 * Shows one app deal on a screen and lets the user open or install that app. onCreate finds the
 * deal from the intent extras, either in the session's tag results (falling back to the related
 * results) or on a named shelf of a named bookcase. It picks phone or default view ids through
 * layoutMap and wires the views. It then looks for a complete detailed copy in the session cache,
 * then in stored files, and otherwise fetches one from the server through ShowDealTask and
 * ShowDealListener. dealHandler fills the views and slides the panel in; backHandler slides it
 * out, and onAnimationEnd finishes the activity.
 */
package com.calrerel.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrerel.android.AppConstants;
import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.dialogs.AppAlertDialog;
import com.calrerel.android.helpers.ImageLoaderHelper;
import com.calrerel.android.models.Deal;
import com.calrerel.android.models.IDBookcase;
import com.calrerel.android.models.IDDealResponse;
import com.calrerel.android.models.IDShelf;
import com.calrerel.android.tasks.ShowDealTask;
import com.calrerel.android.util.JSONUtil;
import com.calrerel.common.AnalyticsLogger;
import com.calrerel.common.DeviceUtils;
import com.calrerel.common.helpers.ServerHelper;
import com.calrerel.common.listeners.BaseResponseListener;
import com.calrerel.common.util.ContentUtil;
import com.calrerel.common.util.MemoryUtil;
import com.calrerel.rules.Events;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements AnimationListener so that the slide-out started by backHandler reports to
 * onAnimationEnd, which closes the screen.
 */
public class DealItem extends Activity implements Animation.AnimationListener {
	private static final String TAG = "DealItem";

	public Activity activity;

	/**
	 * deal is what the screen shows and is replaced by a detailed copy once one is found; dealOrig
	 * is set only on the "tag" path and supplies the last package-name fallback in the click
	 * listener.
	 */
	public Deal deal, dealOrig;

	private DealItem dealItem;

	private TextView mTitle;
	private TextView mDescription;
	private TextView mPublisher;

	private ImageView dealImage;

	private Button installButton;

	/**
	 * True when the deal came from the related tag results; it switches the analytics event names
	 * to the cross_sell variants.
	 */
	private boolean isRelated = false;


	/**
	 * Set by onCreate and cleared by onDestroy of this screen.
	 */
	private Top10Session session;
	private ServerHelper helper;

	public IDBookcase bookcase;
	public IDShelf shelf;

	// Map used to store which xml to use based on the device display
	private static final HashMap<String, Integer> phoneMap = new HashMap<String, Integer>();

	static {
		phoneMap.put("currentdeal", R.layout.currentdeal_phone);
		phoneMap.put("title", R.id.title_phone);
		phoneMap.put("description", R.id.description_phone);
		phoneMap.put("publisher", R.id.publisher_phone);
		phoneMap.put("install", R.id.install_phone);
		phoneMap.put("deal_image", R.id.deal_image_phone);
		phoneMap.put("screenshot1", R.id.screenshot1_phone);
		phoneMap.put("screenshot2", R.id.screenshot2_phone);
		phoneMap.put("deal_back", R.id.deal_back_phone);
		phoneMap.put("deal_top", R.id.deal_top_phone);
		phoneMap.put("deal_right", R.id.deal_right_phone);
		phoneMap.put("deal_bottom", R.id.deal_bottom_phone);
		phoneMap.put("deal_main", R.id.deal_main_phone);
	}

	/**
	 * Same keys as phoneMap with the default layout's ids; every key read through layoutMap must
	 * exist in both maps, because a missing key returns null and the Integer unboxing then throws.
	 */
	private static final HashMap<String, Integer> originalMap = new HashMap<String, Integer>();

	static {
		originalMap.put("currentdeal", R.layout.currentdeal);
		originalMap.put("title", R.id.title);
		originalMap.put("description", R.id.description);
		originalMap.put("publisher", R.id.publisher);
		originalMap.put("install", R.id.install);
		originalMap.put("deal_image", R.id.deal_image);
		originalMap.put("screenshot1", R.id.screenshot1);
		originalMap.put("screenshot2", R.id.screenshot2);
		originalMap.put("deal_back", R.id.deal_back);
		originalMap.put("deal_top", R.id.deal_top);
		originalMap.put("deal_right", R.id.deal_right);
		originalMap.put("deal_bottom", R.id.deal_bottom);
		originalMap.put("deal_main", R.id.deal_main);
	}

	// Use the layoutMap to reference the correct xml
	private HashMap layoutMap;

	// Image View fields

	public ImageLoaderHelper imageLoader;

	private ImageView screenshot1;
	private ImageView screenshot2;

	private static final int animDuration = AppConstants.ANIMATION_DURATION;

	/**
	 * Shown only while a server fetch runs; dealHandler, the listener's failure path or onDestroy
	 * dismisses it and resets it to null.
	 */
	private ProgressDialog progDialog;

	public LinearLayout dealLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dealItem = this;

		session = (Top10Session) getApplicationContext();
		helper=new ServerHelper(session);
		activity = this;

		// opens the app if installed, otherwise sends the user to its store page
		final View.OnClickListener openDownload = new View.OnClickListener() {
			public void onClick(View v) {

				Context context = activity.getApplicationContext();
				try {
					String pkg;
					// Takes the first non-empty value of try_url, then deal.pkg_name, then
					// dealOrig.pkg_name.
					String url = deal.try_url;
					if (url == null || url.length() == 0) {
					    url=deal.pkg_name;
					}
					if (url == null || url.length() == 0) {
					    url=dealOrig.pkg_name;
					}
					// The package is the text after the first "=" up to the next "&":
					// "details?id=com.example.app&hl=en" gives "com.example.app". A bare package
					// name has no "=", so it is used as is.
					String[] urlParts = url.split("=");
					if (urlParts.length >= 2) {
						pkg = urlParts[1].split("&")[0];
					} else {
						pkg = url;
					}

					boolean haveNetwork = true;
					// An installed app is launched directly; otherwise the store page opens only
					// if Wifi or mobile data is up.
					if (ServerHelper.isInstalledPackage(pkg, activity)) {

						String eventName;
						if (isRelated == true)
							eventName = "tap_to_open_cross_sell_app_";
						else
							eventName = "tap_to_open_top_10_app_";
						AnalyticsLogger.otherEvents(eventName + pkg, pkg);

						Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
						startActivity(intent);

					} else if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {
						String eventName;
						if (isRelated == true)
							eventName = "tap_to_install_cross_sell_app_";
						else
							eventName = "tap_to_install_top_10_app_";
						AnalyticsLogger.otherEvents(eventName + pkg, pkg);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						String intenturl = deal.try_url;
						if (intenturl == null || intenturl.length() == 0) {
							intenturl = "http://market.android.com/details?id=" + pkg;
						}
						intent.setData(Uri.parse(intenturl));
						startActivity(intent);
						setIntentToInstall(context, pkg);
					} else {
						haveNetwork = false;
					}

					// The screen closes after either launch; with no network it stays open behind
					// the alert.
					if (haveNetwork) {
						activity.finish();
					} else {
						AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "To use this feature you must be connected to the internet.", "Close", false);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Bundle bundle = getIntent().getExtras();
		String deal_id = null;
		// Any type other than "tag" is treated as a shelf deal and needs the shelf_label and
		// bookcase_name extras.
		String deal_type = bundle.getString("type");

		// attempt to load the deal from Top 10 results first.
		if (deal_type.equals("tag")) {
			deal_id = bundle.getString("deal_id");
			deal = Top10Session.get_tag_deal_by_id(deal_id);
			dealOrig = deal;
			if (deal == null) {
				deal = Top10Session.get_tag_deal_related_by_id(deal_id);
				dealOrig = deal;
				isRelated = true;
			}
		} else {
			deal_id = bundle.getString("deal_id");
			String shelf_label = bundle.getString("shelf_label");
			String bookcase_name = bundle.getString("bookcase_name");
			// fetch the other stuff...
			bookcase = session.getBookcaseResponse().getBookcaseByName(bookcase_name);
			shelf = bookcase.FetchShelf(shelf_label);
			deal = shelf.getByID(deal_id);
		}

		// first set up the layout handler based on the device configuration (onDestroy reads it)
		layoutMap = Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap;

		// If deal is not found at this point, we do not have something to do.
		if (deal == null) {
			finish();
			return;
		}

		// The layout is inflated only after the null check, so a missing deal closes the screen
		// without building any views.
		setContentView((Integer) layoutMap.get("currentdeal"));

		// pick the main layout matching the device configuration
		if (Top10Session.getDevice_layout() == 0)
			dealLayout = (LinearLayout) findViewById(R.id.deal_main_phone);
		else
			dealLayout = (LinearLayout) findViewById(R.id.deal_main);

		// Resolve all the view elements and store them
		mTitle = ((TextView) findViewById((Integer) layoutMap.get("title")));
		mDescription = (TextView) findViewById((Integer) layoutMap.get("description"));
		mPublisher = (TextView) findViewById((Integer) layoutMap.get("publisher"));
		installButton = (Button) findViewById((Integer) layoutMap.get("install"));
		dealImage = (ImageView) findViewById((Integer) layoutMap.get("deal_image"));
		screenshot1 = (ImageView) findViewById((Integer) layoutMap.get("screenshot1"));
		screenshot2 = (ImageView) findViewById((Integer) layoutMap.get("screenshot2"));

		dealImage.setOnClickListener(openDownload);

		installButton.setOnClickListener(openDownload);
		// set install button text
		if (ServerHelper.isInstalledPackage(deal.getPkg_name(), activity)) {
			installButton.setText("Open");
		} else {
			String disp_price = deal.getDisp_price();
			if (disp_price != null && !disp_price.trim().equals("")) {
				installButton.setText(disp_price + " Buy");				
			} else {		
				installButton.setText("Install");
			}
		}

		// Initialize the ImageDownloader
		imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 500);

		// Start the trace to see how Android is doing things.
		if (session.useTraceView) {
			android.os.Debug.startMethodTracing("DealItem.trace");
		}
		final Context context = activity.getApplicationContext();

		deal_id = bundle.getString("deal_id");
		// A detailed copy of the deal, looked up in the session cache by the same id.
		Deal deal_detail = Top10Session.get_deal_by_id(deal_id);

		// if there's a deal already, make sure it isn't incomplete
		// (an empty deals wouldn't be in our local storage anyway)
		if (deal_detail == null || (deal_detail != null && !deal_detail.isComplete())) {
		
			try {
				// A stored full response is tried first and a bare stored Deal second; a failure
				// in the first read is only logged, so the second read still runs.
				IDDealResponse dealResponse = ContentUtil.getFromFile(context, deal_id, IDDealResponse.class);
				if (dealResponse != null) {
					deal_detail = dealResponse.getDeal();
				}
			}
			catch (Exception e) {
				Log.d(TAG, "Unexpected error while fetching deal (" + deal_id + ") from file ", e);	
			}
			
			if (deal_detail == null) {
				deal_detail = ContentUtil.getFromFile(context, deal_id, Deal.class);
			}
			
			if (deal_detail != null) {
				// Caches the stored copy in the session so that later lookups find it without
				// reading the file.
				Top10Session.add_deal(deal_detail);
			} else {			
				// No stored copy: fetch the deal from the server if there is a connection
				if (!DeviceUtils.haveWifiConnection(context) && !DeviceUtils.haveMobileConnection(context)) {
					AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "To use this feature you must be connected to the internet.", "Close", false);
				} else {
					// The indeterminate dialog blocks the screen until dealHandler or the
					// listener's failure path dismisses it.
					progDialog = ProgressDialog.show(this, "Loading", "Please wait...", true);

                    HashMap<String,String> params = new HashMap<String,String>();
					// Sends an empty parameter map with the summary deal; ShowDealListener handles
					// the reply.
					helper.execute_now(new ShowDealTask(this, params, deal, new ShowDealListener()));
				}
			}
		}


		// The detailed copy replaces the summary, and the message makes dealHandler fill the views
		// after onCreate returns; when a server fetch is started instead, the listener sends this
		// message itself.
		if (deal_detail != null) {
			deal = deal_detail;
			dealHandler.sendEmptyMessage(0);
		}

		// The back button and the three surrounding area layouts all start the same slide-out
		// instead of closing at once.
		View.OnClickListener backButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backHandler.sendEmptyMessage(0);
			}
		};

		Button backButton = (Button) findViewById((Integer) layoutMap.get("deal_back"));
		backButton.setOnClickListener(backButtonListener);

		LinearLayout top = (LinearLayout) findViewById((Integer) layoutMap.get("deal_top"));
		top.setOnClickListener(backButtonListener);
		LinearLayout right = (LinearLayout) findViewById((Integer) layoutMap.get("deal_right"));
		right.setOnClickListener(backButtonListener);
		LinearLayout bot = (LinearLayout) findViewById((Integer) layoutMap.get("deal_bottom"));
		bot.setOnClickListener(backButtonListener);

	}

	/**
	 * Reports an INTENT_INSTALL_APP event carrying the package name to the rules engine.
	 */
	private final void setIntentToInstall(Context context, String packageName) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put(Events.DATA_APP_NAME, packageName);
		Events.processevent(context, Events.Event.INTENT_INSTALL_APP, data);
	}

	/**
	 * Hides the back button, then slides the main panel left by its own width over 536 ms; because
	 * this activity is the animation listener, onAnimationEnd then hides the panel and finishes.
	 */
	private final Handler backHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Define the starting and ending points of the animation

			((Button)DealItem.this.findViewById((Integer) layoutMap.get("deal_back"))).setVisibility(View.INVISIBLE);
			
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					-1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

			// Set the duration of the animation
			anim.setDuration(536);
			// Fire off an event once the animation is completed
			anim.setAnimationListener(dealItem);

			LinearLayout layout = (LinearLayout) DealItem.this.findViewById((Integer) layoutMap.get("deal_main"));

			layout.startAnimation(anim);
		}
	};

	@Override
	public void onBackPressed() {
		// animate out before going back
		this.backHandler.sendEmptyMessage(0);

	}

	@Override
	public void onDestroy() {

		// Drawables are unbound from the whole content view before the references below are
		// dropped.
		MemoryUtil.unbindDrawables(findViewById(android.R.id.content));
		layoutMap = null;
		dealItem = null;
		installButton = null;
		mTitle = null;
		mDescription = null;
		mPublisher = null;
		dealImage = null;
		screenshot1 = null;
		screenshot2 = null;
		session = null;
		helper = null;
		activity = null;
		deal = null;
		dealOrig = null;
		shelf = null;
		bookcase = null;
		
		// Dismissing here keeps a dialog from outliving a screen destroyed during a fetch.
		if (progDialog != null) {
			progDialog.dismiss();
			progDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs on the thread that created the activity, so view updates from the listener's background
	 * reply go through this handler.
	 */
	private final Handler dealHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Stops the method trace that onCreate starts when useTraceView is set; it is called
			// whether or not tracing was started.
			Debug.stopMethodTracing();

			try {
				mTitle.setText(deal.title);				
				Spanned marked_up = Html.fromHtml(deal.description);
				// The HTML is parsed and then flattened by toString, so the description shows as
				// plain text without styling.
				mDescription.setText(marked_up.toString());
				mPublisher.setText(deal.publisher);

				// Handle thumbs
				String dealImageUrl = deal.getPrimaryThumbnailUrl(true);
				dealImage.setTag(dealImageUrl);
				imageLoader.DisplayImage(dealImageUrl, activity, dealImage);

				// Each screenshot loads from its media map's "source_url"; a deal without that
				// media leaves the view as inflated.
				Map primaryMedia = deal.getPrimaryMedia();
				if (primaryMedia != null) {
					String imageURL = (String) primaryMedia.get("source_url");
					screenshot1.setTag(imageURL);
					imageLoader.DisplayImage(imageURL, activity, screenshot1);
				}

				Map secondaryMedia = deal.getSecondaryMedia();
				if (secondaryMedia != null) {
					String imageURL = (String) secondaryMedia.get("source_url");
					screenshot2.setTag(imageURL);
					imageLoader.DisplayImage(imageURL, activity, screenshot2);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (progDialog != null) {
				progDialog.dismiss();
				progDialog = null;
			}

			// Slides the panel in from one panel-width to the left; no listener is attached, so
			// ending this animation does not close the screen.
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(animDuration);

			LinearLayout layout = (LinearLayout) DealItem.this.findViewById((Integer) layoutMap.get("deal_main"));

			layout.startAnimation(anim);
			layout.setVisibility(View.VISIBLE);

			Animation fadeInAnimation = AnimationUtils.loadAnimation(dealItem, android.R.anim.fade_in);
			fadeInAnimation.setDuration(animDuration);

			((Button)DealItem.this.findViewById((Integer) layoutMap.get("deal_back"))).setVisibility(View.VISIBLE);
							
		}
	};

	/**
	 * Parses the server reply into a deal; on success it caches the deal in the session, saves the
	 * raw reply under deal_id for the file lookup in onCreate, and posts to dealHandler, while on
	 * failure it dismisses the dialog and shows an alert on the UI thread.
	 */
	private class ShowDealListener extends BaseResponseListener {

		/**
		 * Read when the listener is constructed, so it requires the activity field to be set, as
		 * it is by the time onCreate creates the task.
		 */
		Context context = activity.getApplicationContext();

		public void onComplete(String data) {
		    
			
			// deal is overwritten even when parsing yields null.
			deal = JSONUtil.extractDeal(data, session);

			if (deal != null) {				
				Top10Session.add_deal(deal);
				
				ContentUtil.saveToFile(context, deal.deal_id, data);
				
				dealHandler.sendEmptyMessage(0);
			} else {
				JSONException(data);

				if (progDialog != null) {
					progDialog.dismiss();
					progDialog = null;
				}
				// Nothing to show: an alert says so, and its button closes the screen.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AppAlertDialog.showAlertDialog(DealItem.this, "Uh-Oh", "Could not get the details. Try again in few moments.", "Close", true);
					}
				});
			}

		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		((LinearLayout) findViewById((Integer) layoutMap.get("deal_main"))).setVisibility(View.INVISIBLE);
		finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
