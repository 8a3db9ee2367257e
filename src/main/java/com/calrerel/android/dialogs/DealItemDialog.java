/*
 * Shows a popup with the details of one deal and lets the user open, install or buy its app. The
 * entry point is showDialog. It resolves the deal, picks phone or tablet ids through layoutMap and
 * binds the views into static fields. It then gets the full deal from session memory, a saved file
 * or the server through ShowDealTask. In every case, dealHandler then fills the views and shows
 * the dialog. All state is static and shared by the handlers and listeners, so showDialog must run
 * before any of them, and clear drops the references afterwards.
 */
package com.calrerel.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrerel.android.AppConstants;
import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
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
import com.calrerel.rules.Events;

import java.util.HashMap;
import java.util.Map;

public class DealItemDialog {
	
	/**
	 * Set in showDialog from the activity's application context, which is cast to Top10Session.
	 */
	private static Top10Session session;
	private static ServerHelper helper;
	public static ImageLoaderHelper imageLoader;
	public static Activity thisActivity;
	/**
	 * The deal being shown. It starts as the summary found by id and is replaced by the full
	 * detail when that is found or fetched, so openDownload and dealHandler read whichever is
	 * current.
	 */
	public static Deal deal;
	/**
	 * Keeps the summary deal from the tag lookup even after deal is replaced by the detail, and
	 * gives openDownload a last package name to fall back on.
	 */
	public static Deal dealOrig;
	public IDBookcase bookcase;
	public IDShelf shelf;
	private static ProgressDialog progDialog;
	private static ProgressDialog imageProgDialog;
	/**
	 * Points at phoneMap or originalMap, as chosen in showDialog. It maps the same logical keys to
	 * the resource ids of one layout family.
	 */
	private static HashMap layoutMap;
	
	/**
	 * Ids for the compact phone layouts, used when Top10Session.getDevice_layout() is 0. Only this
	 * map has deal_back_round.
	 */
	private final static HashMap<String, Integer> phoneMap = new HashMap<String, Integer>();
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
		phoneMap.put("deal_back_round", R.id.deal_button_back_round_phone);
		phoneMap.put("deal_top", R.id.deal_top_phone);
		phoneMap.put("deal_right", R.id.deal_right_phone);
		phoneMap.put("deal_bottom", R.id.deal_bottom_phone);
		phoneMap.put("deal_main", R.id.deal_main_phone);
	}
	
	private final static HashMap<String, Integer> originalMap = new HashMap<String, Integer>();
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
	
	private static TextView mTitle;
	private static TextView mDescription;
	private static TextView mPublisher;
	private static ImageView dealImage;
	private static ImageView screenshot1;
	private static ImageView screenshot2;

	private static Button installButton;
	private static Button backButton;
	
	/**
	 * True when the deal came from the related-deals lookup. It only changes which analytics event
	 * names openDownload logs.
	 */
	private static boolean isRelated = false;
	
	public static LinearLayout dealLayout;
	private static Dialog dialog;
	private final static int animDuration = AppConstants.ANIMATION_DURATION;
	private final static String TAG = "DealItem";

	/**
	 * Runs when the user taps either the install button or the deal image. It opens the app if it
	 * is installed, sends the user to the store if a connection exists, and otherwise shows an
	 * alert.
	 */
	private static final View.OnClickListener openDownload = new View.OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						
			Context context = thisActivity.getApplicationContext();
			
	        boolean willFinish = true;
	        try {
	        	// The package is taken from try_url, then deal.pkg_name, then dealOrig.pkg_name,
	        	// in that order. If all three are null, split throws and the catch below leaves
	        	// the dialog open.
	        	String pkg_name = deal.try_url;
	        	if (pkg_name == null || pkg_name.length() == 0)
	        	  pkg_name = deal.pkg_name;
	        	if (pkg_name == null || pkg_name.length() == 0)
		            pkg_name = dealOrig.pkg_name;
    			
	            String[] link = pkg_name.split("=");
	            if (link.length >= 2) {
	            	pkg_name = link[1].split("&")[0];
	            }
				
		        if (ServerHelper.isInstalledPackage(pkg_name, thisActivity)) { 
			        // Open
		        	String event_text;
		        	if (isRelated) {
		        		event_text = "tap_to_open_cross_sell_app_";
		        	} else {
		        		event_text = "tap_to_open_top_10_app_";
		        	}
		        	
			        // The event name ends with the package, e.g.
			        // "tap_to_open_top_10_app_com.foo.bar".
			        AnalyticsLogger.otherEvents(event_text + pkg_name, pkg_name);
		        	Intent intent = thisActivity.getPackageManager().getLaunchIntentForPackage(pkg_name);
		        	thisActivity.startActivity(intent);
		        } else if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {
			        // Install 
		        	String event_text;
		        	if (isRelated) {
		        		event_text = "tap_to_install_cross_sell_app_";
		        	} else {
		        		event_text = "tap_to_install_top_10_app_";
		        	}
		        	
			        AnalyticsLogger.otherEvents(event_text + pkg_name, pkg_name);

		        	Intent intent = new Intent(Intent.ACTION_VIEW);
		        	// try_url is used whole as the target when present; only without it is a store
		        	// link built from the package.
		        	String url = deal.try_url;
		        	
		        	if (url == null || url.length() == 0) 
		        		   url = "http://market.android.com/details?id=" + pkg_name;
		        	
		        	intent.setData(Uri.parse(url));
		        	thisActivity.startActivity(intent);
		        	// Records an INTENT_INSTALL_APP event for the package after the store view has
		        	// been started.
		        	setIntentToInstall(context, pkg_name);
		        } else {
		            // With no connection the dialog stays open and only the alert below appears.
		            willFinish = false;
		        }

		        if (willFinish) {
		            dialog.dismiss();
		        } else {
		        	AppAlertDialog.showAlertDialog(thisActivity, "Uh-Oh", "To use this feature you must be connected to the internet.", "Close", false);
		        }
			} catch (Exception ex) {
			    ex.printStackTrace();
			}
		}
	};

	
	/**
	 * Hides the back button before dismissing. It is reached from onBackPressed and from the tap
	 * listener built in showDialog.
	 */
	private final static Handler backHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
		    backButton.setVisibility(View.INVISIBLE);
			dialog.dismiss();
        }
	};	
	
	/**
	 * Copies the current static deal into the bound views. It then closes the loading dialog,
	 * reveals deal_main and shows the dialog. It runs both for cached details and after a server
	 * fetch.
	 */
	private final static Handler dealHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
	        	mTitle.setText(deal.title);
	            Spanned marked_up = Html.fromHtml(deal.description); 
            	// fromHtml parses the markup and toString keeps only its plain text, so links and
            	// styling are dropped.
            	mDescription.setText(marked_up.toString());
            	mPublisher.setText(deal.publisher);
            	
            	String dealImageUrl = deal.getPrimaryThumbnailUrl(true);
            	dealImage.setTag(dealImageUrl);
            	imageLoader.DisplayImage(dealImageUrl, thisActivity, dealImage);

            	// For each screenshot, the thumbnail URL is used if present, otherwise the media
            	// map's source_url. A deal without that media leaves the view untouched.
            	Map media = deal.getPrimaryMedia();
            	if (media != null) {
            		String imageURL = deal.getPrimaryThumbnailMedia();
            		if (imageURL == null) imageURL = (String) media.get("source_url");
            		screenshot1.setTag(imageURL);
            		imageLoader.DisplayImage(imageURL, thisActivity, screenshot1);
            	}
            	
            	media = deal.getSecondaryMedia();
            	if (media != null) {
            		String imageURL = deal.getSecondaryThumbnailMedia();
            		if (imageURL == null) imageURL = (String) media.get("source_url");
            		screenshot2.setTag(imageURL);
            		imageLoader.DisplayImage(imageURL, thisActivity, screenshot2);
            	}
            	
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
            
            // progDialog exists only on the server-fetch path, so it is null when the detail came
            // from the cache.
            if (DealItemDialog.progDialog != null) {
            	DealItemDialog.progDialog.dismiss();
            	DealItemDialog.progDialog = null;
            }
            
            LinearLayout v = (LinearLayout) dialog.findViewById((Integer) layoutMap.get("deal_main"));
		    v.setVisibility(View.VISIBLE);

		    // The condition reduces to "not the fan app, or width at most 1000". For example, a
		    // fan app at width 1200 leaves the back button as the layout set it.
		    if (Top10Session.getAppType() != ContentUtil.AppType.FAN 
		    		|| (Top10Session.getAppType() == ContentUtil.AppType.FAN 
		    				&& Top10Session.getDevice_width() <= 1000)) {
		    	// no back button for fan app on tablets
			    backButton.setVisibility(View.VISIBLE);
		    }

			dialog.show();
        }
	};	

	/**
	 * Goes through backHandler, so it needs showDialog to have set backButton and dialog first.
	 */
	public void onBackPressed() {
		backHandler.sendEmptyMessage(0);
	}

	/**
	 * Nulls every static view, activity and deal reference so they are not held after use.
	 * isRelated and the instance fields are left as they are. Until showDialog runs again, the
	 * handlers and openDownload have nothing to work on.
	 */
	public static void clear() {
		imageLoader = null;
		layoutMap = null;
		installButton = null;
		mTitle = null;
		mDescription = null;
		mPublisher = null;
		dealImage = null;
		screenshot1 = null;
		screenshot2 = null;
		session = null;
		helper = null;
		imageLoader = null;
		thisActivity = null;
		deal = null;
		dealOrig = null;
		progDialog = null;
		imageProgDialog = null;
		dialog = null;
		backButton = null;
		dealLayout = null;
	}
    
	private static final void setIntentToInstall(Context context, String packageName) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(Events.DATA_APP_NAME, packageName);
        Events.processevent(context, Events.Event.INTENT_INSTALL_APP, data);
	}
	
	/**
	 * For any deal_type other than "tag", no lookup happens, and the static deal from an earlier
	 * call decides the null check below.
	 */
	public static void showDialog(Activity activity, String deal_type, String deal_id) {
		thisActivity = activity;
        session = (Top10Session) activity.getApplicationContext();
        helper = new ServerHelper(session);

        dialog = new Dialog(activity, R.style.popup);

		isRelated = false;
		if (deal_type.equals("tag")) {
			deal = Top10Session.get_tag_deal_by_id(deal_id);
			dealOrig = deal;

			// if deal is null, then look for related deals
			if (deal == null) {
				deal = Top10Session.get_tag_deal_related_by_id(deal_id);
				dealOrig = deal;
				
				// tag that this is a related deal, so that when it launches or installs app, it can create right event
				isRelated = true;
			}
		}
		
		if (deal == null) {
			dialog.dismiss();
			return;
		}
				
		// Layout 0 selects the phone ids. dealLayout is looked up in the activity, not in the
		// dialog.
		layoutMap = (Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap);
		if (Top10Session.getDevice_layout() == 0)
            dealLayout = ((LinearLayout) activity.findViewById(R.id.deal_main_phone));
		else
            dealLayout = ((LinearLayout) activity.findViewById(R.id.deal_main));

        // for fan app on device with width more than 1000 (currently tablets, not phones), we use a different layout with different image sizes, etc.
        if (Top10Session.getAppType() == ContentUtil.AppType.FAN
        		&& Top10Session.getDevice_width() > 1000	) 
        {
        	// The views below are still found with layoutMap ids, so this layout is searched with
        	// the same keys.
        	dialog.setContentView(R.layout.currentdeal_fanapp_phone);
        } else {
        	dialog.setContentView((Integer) layoutMap.get("currentdeal"));
        }
        
        mTitle = (TextView) dialog.findViewById((Integer) layoutMap.get("title"));
        mDescription = (TextView) dialog.findViewById((Integer) layoutMap.get("description"));
		mPublisher = (TextView) dialog.findViewById((Integer) layoutMap.get("publisher"));
		installButton = (Button) dialog.findViewById((Integer) layoutMap.get("install"));
		dealImage = (ImageView) dialog.findViewById((Integer) layoutMap.get("deal_image"));
		screenshot1 = (ImageView) dialog.findViewById((Integer) layoutMap.get("screenshot1"));
		screenshot2 = (ImageView) dialog.findViewById((Integer) layoutMap.get("screenshot2"));

		dealImage.setOnClickListener(openDownload);
		
        installButton.setHapticFeedbackEnabled(true);
		installButton.setOnClickListener(openDownload);

		// if app is installed, then display "Open" in button
		if (ServerHelper.isInstalledPackage(deal.getPkg_name(), activity)) {
			installButton.setText("Open");
		} else {
			String dispPrice = deal.getDisp_price();
			if (dispPrice == null || dispPrice.trim().equals(""))
				installButton.setText("Install");
			else
				installButton.setText(dispPrice + " Buy");
		}
		
        imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 500);
        
		if (session.useTraceView) {
			Debug.startMethodTracing("DealItem.trace");
		}

		Context context = activity.getApplicationContext();
		
		// The detail is searched in four steps: session memory, the saved file read as an
		// IDDealResponse, the same file read as a bare Deal, and finally the server. A detail that
		// is in memory but not complete falls through to the file steps.
		Deal deal_detail = Top10Session.get_deal_by_id(deal_id);
		if (deal_detail == null || (deal_detail != null && !deal_detail.isComplete())) {
	        try {
	        	IDDealResponse item = ContentUtil.getFromFile(context, deal_id, IDDealResponse.class);
	        	if (item != null) deal_detail = item.getDeal();
	        } catch (Exception e) {
	            Log.d(TAG, "Unexpected error while fetching deal (" + deal_id + ") from file ", e);
	        }

			if (deal_detail == null) {
				deal_detail = ContentUtil.getFromFile(context, deal_id, Deal.class);
			}
			if (deal_detail != null) {
				// A detail read from file is put back into the session, so the next call finds it
				// in memory.
				Top10Session.add_deal(deal_detail);	
			} else {
	            if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {
	            	// no cache - show loading and make live call to server
	    	    	dialog.show();
	            	// The dialog is shown empty first. ShowDialogDealListener later fills it
	            	// through dealHandler or dismisses it.
	            	progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);			
	        		helper.execute_now( new ShowDealTask(activity, new HashMap<String,String>(), deal, new ShowDialogDealListener()));		        		
	    		} else {
	    			// to use this feature, phone must be connected to the internet
			        AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "To use this feature you must be connected to the internet.", "Close", false);
	    		}
	        }
		}
		
		if (deal_detail != null) {
			// dealOrig keeps the summary, so openDownload can still fall back to its package name.
			deal = deal_detail;
			// The message is queued, not handled inside this call. When the handler's looper is
			// this thread, the back button below is bound before dealHandler reads it.
			dealHandler.sendEmptyMessage(0);
		}
        
		// Shared by the back button and the top, right and bottom areas, so a tap on any of them
		// closes the dialog through backHandler.
		final View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback( HapticFeedbackConstants.KEYBOARD_TAP);
				backHandler.sendEmptyMessage(0);
			}
		};
		
		// if this is phone version of fan app, then use round button with down arrow
		if (Top10Session.getDevice_layout() == 0 && Top10Session.getAppType() == ContentUtil.AppType.FAN)
			backButton = (Button) dialog.findViewById((Integer) layoutMap.get("deal_back_round"));
		else
			backButton = (Button) dialog.findViewById((Integer) layoutMap.get("deal_back"));

		backButton.setHapticFeedbackEnabled(true);
        backButton.setOnClickListener(listener);

        LinearLayout topButton = (LinearLayout) dialog.findViewById((Integer) layoutMap.get("deal_top"));
        topButton.setOnClickListener(listener);
        LinearLayout rightButton = (LinearLayout) dialog.findViewById((Integer) layoutMap.get("deal_right"));
        rightButton.setOnClickListener(listener);
        LinearLayout bottomButton = (LinearLayout) dialog.findViewById((Integer) layoutMap.get("deal_bottom"));
        bottomButton.setOnClickListener(listener);
	}

    /**
     * Handles the server reply started in showDialog. Its context field is read from thisActivity
     * when the listener is constructed.
     */
    private static class ShowDialogDealListener extends BaseResponseListener {
		Context context = thisActivity.getApplicationContext();

		@Override
        public void onComplete(String response) {
	    	// Replaces the static deal directly, so dealHandler shows the fetched detail.
	    	deal = JSONUtil.extractDeal(response, session);

	    	if (deal != null) {
	    		Top10Session.add_deal(deal);
	    		// Saves the raw response under deal_id, which the IDDealResponse file read in
	    		// showDialog can find on a later call.
	    		ContentUtil.saveToFile(context, deal.deal_id, response);
	    		dealHandler.sendEmptyMessage(0);
	        } else {
	            JSONException(response);
    			// On failure the progress dialog and the empty deal dialog are removed, and an
    			// alert says so.
    			if (DealItemDialog.progDialog != null) {
         		    DealItemDialog.progDialog.dismiss();
            		DealItemDialog.progDialog = null;
            	}
	            // The activity and dialog are copied into locals so the posted Runnable keeps them
	            // even if clear() nulls the static fields first.
	            final Activity activity = thisActivity;
	            final Dialog shown = dialog;
	            activity.runOnUiThread(new Runnable() {
	                public void run() {
	                    shown.dismiss();
	                    AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "Could not get the details. Try again in few moments.", "Close", false);
	                }
	            });
	        }
	    }
    }
}
