/*
 * Sets up the app's main screen. On creation it loads cached app content into the shared
 * Top10Session, starts analytics, marks first-run users, picks a small or large layout and image
 * cache setting from the display, and installs a launcher shortcut once. refreshData fills the tag
 * deal and related deal lists, either from per-keyword cache files or by running TagDealListTask
 * through a ServerHelper. The inner listeners parse the replies, write them back to those files,
 * and post messages to the subclass handler with a TagDealType ordinal in arg1. While thumbnails
 * are missing, a welcome screen is driven through primaryViewSwitcherHandler.
 */
package com.calrerel.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.activities.ImgLoadActivityBase.WelcomeScreen;
import com.calrerel.android.dialogs.DealItemDialog;
import com.calrerel.android.dialogs.NoConnectionDialog;
import com.calrerel.android.dialogs.TellFriends;
import com.calrerel.android.helpers.ImageLoaderHelper;
import com.calrerel.android.models.Deal;
import com.calrerel.android.models.Item;
import com.calrerel.android.tasks.FetchAppContentTask;
import com.calrerel.android.tasks.ShowDealTask;
import com.calrerel.android.tasks.TagDealListTask;
import com.calrerel.android.util.JSONUtil;
import com.calrerel.android.util.PrefrenceUtil;
import com.calrerel.common.AnalyticsLogger;
import com.calrerel.common.DeviceUtils;
import com.calrerel.common.helpers.AppList;
import com.calrerel.common.helpers.ServerHelper;
import com.calrerel.common.listeners.BaseResponseListener;
import com.calrerel.common.model.AppContentResponse;
import com.calrerel.common.util.Base64;
import com.calrerel.common.util.ContentUtil;
import com.calrerel.common.util.ContentUtil.AppType;
import com.calrerel.common.util.DataUtil;
import com.calrerel.common.util.MemoryUtil;
import com.calrerel.rules.Events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * myAppType is only ever cleared here, never assigned, yet onCreate reads it for content lookup
 * and layout choice, so a subclass must set it before super.onCreate runs.
 */
public abstract class TopTenActivityBase extends Activity implements AdWhirlLayout.AdWhirlInterface {
	protected Top10Session session;
	protected Activity activity;
	/**
	 * Becomes true once the layout message has been posted; for TOPTEN it keeps a later reply from
	 * posting that message a second time.
	 */
	protected boolean layoutHandlerInvoked;
	/**
	 * Non-null while a welcome screen is running; checkToStartWelcomeActivity tests it so only one
	 * welcome screen is started.
	 */
	protected ImgLoadActivityBase welcomeScreenActivity;
	protected Handler handler;
	protected ImageLoaderHelper imageLoader;
	protected AppType myAppType;
	public ImageView topTenWelcome;
	public LinearLayout topTenLayout;
	public final String TAG = "TopTen";
	
	/**
	 * Thumbnail URLs that were missing from the image cache when the welcome screen started;
	 * TagDealListListener.onComplete caches them before it posts the layout message.
	 */
	private ArrayList<String> imgDownloadList;
	
	/**
	 * The ordinal of a TagDealType goes into arg1 of messages sent to handler, which tells the
	 * subclass which list is ready; it also selects the branch taken in onComplete.
	 */
	public enum TagDealType {
		APPS,RELATED_APPS,EMBED
	}
	
	public enum CONTENT_ROWS {
		YOUTUBE, TWITTER, PHOTOBUCKET, GOOGLE_NEWS, BLOG_RSS, FLICKR, DEAL_EMBED, DEAL_APPS, RELATED_APPS 
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retrieve the application session object for holding and sharing data
		session = (Top10Session)getApplicationContext();
		activity = this;
		layoutHandlerInvoked = false;
		handler = createHandler();
		welcomeScreenActivity = null;
		imgDownloadList = null;
		
		// Retrieve app content from shared preferences file or build content if not yet available.
		AppContentResponse app_content = ContentUtil.getMobileContent(this, myAppType);
		Top10Session.setAppType(myAppType);
		Top10Session.setAppContent(app_content);
		Log.d(TAG,app_content.toString());
		
		// intialize analytics logger
		AnalyticsLogger.initialize(this, Top10Session.getAppPackageName(), session.getFlurryKey());
		AnalyticsLogger.onAppStarted(this, Top10Session.getAppPackageName());
		Log.d(TAG, "started with flurry " + session.getFlurryKey());
		
		// determine if we have seen this user before
		boolean returningUser = DataUtil.getBoolean(this, "returningUser");
		if (!returningUser) {
			Top10Session.setIsNewUser(true);
			DataUtil.putBoolean(this, "returningUser", true);
		}
		
		//set the device layout information (large or small font)
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, TOPTEN at width 800 gives layout 0 with the smaller loader argument, TOPTEN
		// at 1280 and 240 dpi gives layout 1 with 200, and TOPTEN at 1280 and 320 dpi falls back
		// to layout 0; FAN picks layout 0 for any width below 9999.
		if ((myAppType == AppType.FAN && dm.widthPixels < 9999) || 
		    (myAppType == AppType.TOPTEN && dm.widthPixels < 1280) ||
		    (myAppType == AppType.TOPTEN && dm.widthPixels >= 1280 && dm.densityDpi >= 320)
		    ){
		      Top10Session.setDevice_layout(0, dm.widthPixels);
		      imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 50);
		} else {
		      Top10Session.setDevice_layout(1, dm.widthPixels);
		      imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 200);
		}
		
		// setupShortcutIcon records the shortcut in preferences after broadcasting, so later
		// launches skip this step.
		if(!PrefrenceUtil.isShortCutAvailable(this)){
			setupShortcutIcon();	
		}
	}
	
	/**
	 * Broadcasts the launcher install-shortcut action. The shortcut names the login activity by
	 * class string. The duplicate extra set to false asks the launcher not to add a second copy.
	 * The preference is set whether or not any launcher handled the broadcast.
	 */
	public void setupShortcutIcon(){
		// now create the shortcut
	        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
	        shortcutIntent.setClassName(this, "com.calrerel.common.activities.AnonymousLogin");
	        Intent intent = new Intent();
	        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Top10Session.getAppName());
	        intent.putExtra("duplicate", false);
	        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon);
	        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	        sendBroadcast(intent);
	    PrefrenceUtil.setShortCutAvailable(this,true);
	}
	
	/**
	 * The returned handler gets the ready messages posted by refreshData and the listeners, with a
	 * TagDealType ordinal in arg1; it is created in onCreate before any request starts.
	 */
	abstract protected Handler createHandler();
	
	@Override
	public void onDestroy() {
		// Detaching the welcome screen first stops it from posting image changes to this activity
		// while teardown runs.
		if (welcomeScreenActivity != null) {
			welcomeScreenActivity.setMainActivity(null);
			welcomeScreenActivity.setViewSwitcherHandler(null);
			welcomeScreenActivity = null;
		}
		if (imageLoader != null) {
			imageLoader.clearCache();
			imageLoader.stopThread();
			imageLoader=null;
		}
		// shutdownNow interrupts tasks that are still running; exceptions are swallowed so the
		// rest of teardown always runs.
		if (session.getNowThreadPoolExecutor() != null) {
			try {
				session.getNowThreadPoolExecutor().shutdownNow();
			}catch (Exception e) {
				// ignore
			}
		}
		if (session.getThreadPoolExecutor() != null) {
			try {
				session.getThreadPoolExecutor().shutdownNow();
			}catch (Exception e) {
				// ignore
			}
		}
		// clear the deal list
		DealItemDialog.clear();
		// References are cleared before super.onDestroy, so callbacks that arrive after this point
		// see null fields; the listeners below then drop their answers.
		activity = null;
		imgDownloadList = null;
		session = null;
		imageLoader = null;
		handler = null;
		myAppType = null;
		welcomeScreenActivity = null;
		
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
	        // Back does not finish the activity directly; it opens the TellFriends dialog.
	        TellFriends.showDialog(this, true);
	}
	
	/**
	 * arg1 carries two kinds of value: the START or FINISH ordinal of WelcomeScreen, or any other
	 * number, which is used as a drawable resource id for the welcome image while that image is
	 * visible. FINISH hides the image, shows the main layout, unbinds the image's drawables and
	 * detaches the welcome screen.
	 */
	protected Handler primaryViewSwitcherHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// check if this is the start message.
				if (msg.arg1 == WelcomeScreen.START.ordinal()) {
					topTenWelcome.setVisibility(View.VISIBLE);
				}else if (msg.arg1 == WelcomeScreen.FINISH.ordinal()) {
					topTenWelcome.setVisibility(View.GONE);
					topTenLayout.setVisibility(View.VISIBLE);
					if (welcomeScreenActivity != null) {
						MemoryUtil.unbindDrawables(topTenWelcome);
						welcomeScreenActivity.setMainActivity(null);
						welcomeScreenActivity.setViewSwitcherHandler(null);
					}
				}
				else {
					if (topTenWelcome.getVisibility() == View.VISIBLE) {
						topTenWelcome.setImageResource(msg.arg1);
					}
				}
				// Set after every message handled, so the welcome screen can tell that at least
				// one switch reached the UI.
				if (welcomeScreenActivity != null) {
					welcomeScreenActivity.screenShown= true;
				}
			}catch (Exception e) {
				Log.d(TAG,"Error handling welcome message screen change", e);
			}
		}
	};
	
	/**
	 * Opens a chooser for a plain-text email to the publisher address from the app content; if no
	 * app can send it, nothing happens.
	 */
	void sendFeedback() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] {Top10Session.getAppContent().getPublisherEmail()});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on " + Top10Session.getAppName());
		i.putExtra(Intent.EXTRA_TEXT, "Dear App Team, ");
		try {
			startActivity(Intent.createChooser(i, "Give Feedback..."));
		}
		catch (android.content.ActivityNotFoundException ex) {
			// do nothing
		}
	}
	
	void sendSuggestAnAppEmail() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] {Top10Session.getAppContent().getPublisherEmail()});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "App suggestion for " + Top10Session.getAppName());
		i.putExtra(Intent.EXTRA_TEXT, "Dear App Team, Here's an app you should consider for "
				+ Top10Session.getAppName() + ":\n\n");
		try {
			startActivity(Intent.createChooser(i, "Suggest an app..."));
		}
		catch (android.content.ActivityNotFoundException ex) {
			// do nothing
		}
	}
	
	/**
	 * For each watched package that is now installed, removes it from the watch list. Only when
	 * that removal succeeds does it fire the APP_INSTALLED rule event and log the install, so an
	 * install already removed is not reported again.
	 */
	protected void checkPackagesInstalled() {
		Context context = this.getApplicationContext();
	      Set<String> appList = AppList.getWatchList(context);
	      
	      if (appList != null) {
	          for (String packageName : appList) {
	              if (true == ServerHelper.isInstalledPackage(packageName, context)) {
	                  if (true == AppList.removeApp(context, packageName)) {
	                      Map<String, String> ruleData = new HashMap<String, String>();
	                      ruleData.put("appname", packageName);
	                      Events.processevent(context, Events.Event.APP_INSTALLED, ruleData);
	                      AnalyticsLogger.logAppInstalled(packageName);
	                  }
	              }
	          }
	      }
	}
	
	/**
	 * Removes only the first deal whose package name equals this app's package. Any exception, for
	 * example from a null list, is swallowed and leaves the list unchanged.
	 */
	public static final void removeSelfDeal(Top10Session session, List<Deal> deals) {
		try {
			Deal removeDeal = null;
			for (Deal d : deals) {
				if (Top10Session.getAppPackageName().equals(
					d.getPkg_name())) {
					removeDeal = d;
					break;
				}
			}
			if (removeDeal != null) {
				deals.remove(removeDeal);
			}
		}catch (Exception e) {
			// ignore
		}
	}	
	
	protected void initAdWhirl(String adwhirlKey) {
		try {
			// The expiry timeout is 1000 * 60 * 5 = 300000 ms; it is set even when no key is
			// given.
			AdWhirlManager.setConfigExpireTimeout(1000L * 60 * 5);
			if (adwhirlKey != null && adwhirlKey.length() > 0) {
				LinearLayout layout = (LinearLayout) this
						.findViewById(R.id.layout_ad);
	
				// Create the adwhirl layout
	    		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, adwhirlKey);
	    		adWhirlLayout.setAdWhirlInterface(this);
	    		RelativeLayout.LayoutParams adWhirlLayoutParams = 
	    			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    
	    		// The 320 by 52 size is scaled by screen density; at density 2.0 the limits become
	    		// 640 by 104 pixels.
	    		int diWidth = 320;
	            int diHeight = 52;
	    		
	            final float scale_ad = getResources().getDisplayMetrics().density;
	    		
	            adWhirlLayout.setMaxWidth((int)(diWidth*scale_ad));//it's for fitting any size of screen
	            adWhirlLayout.setMaxHeight((int) (diHeight*scale_ad));//it's for fitting any size of screen
	    		
	    		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    		layout.addView(adWhirlLayout, adWhirlLayoutParams);
	    		layout.invalidate();
			}
		} catch (Exception e) {
			Log.e(TAG,"Unable to create AdWhirlLayout", e);
		}
	}
	
	@Override
	public void adWhirlGeneric() {
	}
	
	protected void showNoNetworkAlertDialog() {	
		NoConnectionDialog.showDialog(activity);
	}
	
	/**
	 * Base64 of the UTF-8 bytes turns any keyword into a file name part, for example "abc" gives
	 * tag_deals_YWJj.json. If UTF-8 encoding fails, the platform default charset is used instead.
	 */
	protected static String getTagDealsCacheFileName(String tagKeyword) {
		byte[] tagKeywordBytes;
		try {
			tagKeywordBytes = tagKeyword.getBytes("UTF-8");
		}catch(Exception e) {
			tagKeywordBytes = tagKeyword.getBytes();
		}
		return "tag_deals_" + Base64.encodeBytes(tagKeywordBytes) + ".json";
	}
	
	/**
	 * Handles the two keywords the same way. A non-empty cache file is parsed straight into the
	 * session; otherwise, when a connection exists, a TagDealListTask is started whose listener
	 * fills the session later; with no connection a dialog is shown. App content is then fetched
	 * again whenever online.
	 */
	public void refreshData(Context context, ServerHelper helper, boolean fromRefresh) {
		// embed the APPS deals into the view.
		String fileContent = ContentUtil.getStringFromFile(context, getTagDealsCacheFileName(Top10Session.getTag_deals_keyword()));
		if (fileContent != null && !fileContent.isEmpty()) {
			List<Deal> deals = JSONUtil.extractTagDealList(fileContent, session);
			if (deals != null) {
				// Pads and trims to exactly ten deals: 7 cached deals get 3 blank Deals appended
				// and are shuffled, while 14 are shuffled and the first 10 kept. This happens here
				// for every app type, whereas onComplete pads only for TOPTEN.
				while (deals.size() < 10) {
					Deal deal = new Deal();
					deals.add(deal);
				}
				
				if (deals.size() > 10) {
					Collections.shuffle(deals);
				    	// subList returns a view backed by the shuffled list, not a separate list.
				    	deals = deals.subList(0, 10);
				}else {
					Collections.shuffle(deals);
				}
				Top10Session.setTag_deals(deals);
			}
		} else {
			if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {
	         		helper.execute(new TagDealListTask(this, new HashMap<String, String>(), new TagDealListListener(TagDealType.APPS, Top10Session.getTag_deals_keyword()),Top10Session.getTag_deals_keyword()));
			} else {
				showNoNetworkAlertDialog();
			}
		}
		
		fileContent = ContentUtil.getStringFromFile(context, getTagDealsCacheFileName(Top10Session.getTag_deals_related_keyword()));
		if (fileContent != null && !fileContent.isEmpty()) {
			List<Deal> deals = JSONUtil.extractTagDealList(fileContent, session);
			if (deals != null) {
				removeSelfDeal(session, deals);
				Collections.shuffle(deals);
				Top10Session.setTag_deals_related(deals);
			}
			// This message carries the APPS ordinal and is posted even when parsing returned null;
			// the cached APPS branch above posts nothing.
			Message message = Message.obtain();
			message.arg1 = TagDealType.APPS.ordinal();
			handler.sendMessage(message);
		}else {
			if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {
      				helper.execute(new TagDealListTask(this, new HashMap<String, String>(), new TagDealListListener(TagDealType.RELATED_APPS, Top10Session.getTag_deals_related_keyword()),Top10Session.getTag_deals_related_keyword()));
			} else {
				showNoNetworkAlertDialog();
			}
		}
		
		// reload the app content information (will be cached on next restart)
		if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {
			helper.execute(new FetchAppContentTask(this,
					Top10Session.getAppPackageName(),
					new HashMap<String,String>(),
					new ContentListener()));
		}
	}
	
	public boolean isFlashAvailable(){
		boolean flashInstalled = false;
		try {
		     // getApplicationInfo throws NameNotFoundException when the package is absent, which
		     // the catch turns into false.
		     ApplicationInfo info = getPackageManager().getApplicationInfo("com.adobe.flashplayer", 0);
		     
		     if(info != null)
		    	 flashInstalled = true;
		     else
		    	 flashInstalled = false;
		} catch (PackageManager.NameNotFoundException e) {
		     flashInstalled = false;
		}
		
		return flashInstalled;
	}
	
	/**
	 * The dialog has a single Install button that opens the package's Market page through a market
	 * URI.
	 */
	public void createFlashDialog(Context context){
		AlertDialog alert = new AlertDialog.Builder(context).create();
	    alert.setTitle("Adobe Flash is required to play this content");                    
	    alert.setMessage("Press \"Install\" to go to Android Market and download Adobe Flash");
	    alert.setButton("Install", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
        		 Intent intent = new Intent (Intent.ACTION_VIEW , Uri.parse("market://details?id=com.adobe.flashplayer"));
	             startActivity(intent);
	        }
	    });
	    alert.show();
	}
	
	/**
	 * One listener per request; it remembers which list and keyword it serves, and owns a
	 * ServerHelper for the per-deal fetches in getDeals.
	 */
	protected class TagDealListListener extends BaseResponseListener {
		private final TagDealType tagDealType;
		private final String tagKeyword;
		ServerHelper helper = new ServerHelper(session);

		public TagDealListListener(TagDealType tagDealType, final String tagKeyword) {
			this.tagDealType = tagDealType;
			this.tagKeyword = tagKeyword;
		}
		
		/**
		 * Returns the missing thumbnail URLs only when it starts a new welcome screen. Otherwise
		 * it posts FINISH and returns null. With null deals it posts nothing and returns null.
		 */
		protected synchronized ArrayList<String> checkToStartWelcomeActivity(Context context, List<Deal> deals) {
			if (deals != null) {
				ArrayList<String> imgDownloadList = new ArrayList<String>();
				checkCache(context, deals, imgDownloadList);
				
				// if the welcome screen is not shown and there are images to download
				// then bring up the welcome screen.
				if (welcomeScreenActivity == null && imgDownloadList.size() > 0) {
					// The count of images to fetch is added to the session before the welcome
					// screen starts.
					Top10Session.addImages_to_download(imgDownloadList.size());
				  	welcomeScreenActivity = new ImgLoadActivity_top10();
					welcomeScreenActivity.startWelcomeScreens(activity, primaryViewSwitcherHandler, topTenWelcome);
					return imgDownloadList;
				}else {
					Message message = Message.obtain();
					message.arg1 = WelcomeScreen.FINISH.ordinal();
					primaryViewSwitcherHandler.sendMessage(message);
				}
			}
			return null;
		}
		
		/**
		 * A URL is queued when it is neither in the image cache nor recorded as a failed download;
		 * the same URL can be queued more than once.
		 */
		private void checkCache(Context context, List<Deal> deals, ArrayList<String> imgDownloadList) {
			// walk the list of deals checking if image cache will need a download
			if (deals != null) {
				for (Deal d : deals) {
					String tag = d.getPrimaryThumbnailUrl();
					if (!imageLoader.checkImageCache(
							tag) &&
							!session.checkFailed_image_download(tag) ) {
							imgDownloadList.add(tag);
					}
				}
			}
		}
		
		/**
		 * Deal details are requested only when no file named by the deal id exists; DealListener
		 * saves under that same id, so later calls skip deals already fetched.
		 */
		private void getDeals(Context context, List<Deal> deals) {
			// kick off deals if no info was cached locally
			if (deals != null) {
				for (Deal d : deals) {
					if (!ContentUtil.doesFileExist(
							context,
							d.deal_id)) {
						helper.execute(
								new ShowDealTask(context,
									new HashMap<String, String>(),
									d,
									new DealListener()));
					}
				}
			}
		}
		
		@Override
		public void onComplete(final String response) {
			// onDestroy clears activity: an answer that arrives after the screen is gone is dropped.
			if (activity == null) {
				return;
			}
			Context context = activity.getApplicationContext();
			// The raw reply is written to the keyword's cache file only when it parses, and
			// refreshData reads that same file on a later run.
			List<Deal> deals = JSONUtil.extractTagDealList(response, session);
			if (deals != null) {
				ContentUtil.saveToFile(context,
						getTagDealsCacheFileName(tagKeyword), response);
				
				if (tagDealType == TagDealType.APPS) {
					// fill out the app deal list if we are TOPTEN
					if (myAppType == AppType.TOPTEN) {
						while (deals.size() < 10) {
							Deal deal = new Deal();
							deals.add(deal);
						}
						if (deals.size() > 10) {
							Collections.shuffle(deals);
							deals = deals.subList(0, 10);
						}else {
							Collections.shuffle(deals);
						}
					}else {
						Collections.shuffle(deals);
					}
					Top10Session.setTag_deals(deals);
					// The result goes into the outer imgDownloadList field, which the caching loop
					// below reads.
					imgDownloadList = checkToStartWelcomeActivity(context, deals);
				}else if (tagDealType == TagDealType.EMBED){
					Collections.shuffle(deals);
					Top10Session.setTag_embed_deals(deals);
					List<Item> tag_embed_items = new ArrayList<Item>(deals.size());
					for (Deal d: deals) {
						tag_embed_items.add(new Item(d.title, d.getPrimaryThumbnailUrl(), "",
								R.layout.simple_item,"embed", d.description));
					}
					Top10Session.setTag_embed_items(tag_embed_items);
					Message message = Message.obtain();
					message.arg1 = tagDealType.ordinal();
					handler.sendMessage(message);
					return;
				}else {
					removeSelfDeal(session,deals);
					Collections.shuffle(deals);
					Top10Session.setTag_deals_related(deals);
				}
				synchronized(this) {
					// TOPTEN posts once, and only after both lists are in the session: if the APPS
					// reply comes first while related deals are null, nothing is posted, and the
					// later RELATED_APPS reply posts. FAN posts on every reply once either list is
					// present.
					if (((!layoutHandlerInvoked) && myAppType == AppType.TOPTEN && (Top10Session.getTag_deals() != null &&
						Top10Session.getRelated_deals() != null)) || 
						(myAppType == AppType.FAN && (Top10Session.getTag_deals() != null ||  
						Top10Session.getRelated_deals() != null)))	{
						// if we are downgrade then download relevant deals now here.
						if (myAppType != AppType.TOPTEN) {
							if (tagDealType == TagDealType.APPS) {
								getDeals(context, Top10Session.getTag_deals());
							}else if (tagDealType == TagDealType.RELATED_APPS) {
								getDeals(context, Top10Session.getRelated_deals());
							}
						}
						// we now have all of the information we need to proceed.
		  				Message message = Message.obtain();
		  				message.arg1 = tagDealType.ordinal();
		  				long messageDelay = 0;
		  				// Images are cached one by one on the thread running this callback. The
		  				// loop stops at the first check made after 15000 ms have passed.
		  				if (imgDownloadList != null && imgDownloadList.size() > 0) {
		  					long cache_start_time = System.currentTimeMillis();
		  					for (String url : imgDownloadList) {
		  						imageLoader.CacheImage(url);
		  						if (System.currentTimeMillis() - cache_start_time > 15000) {
		  							// try to break out if the link goes dead
		  							break;
		  						}
		  					}
		  					Top10Session.addImages_to_download(0);
		  					// A fast cache run delays the message by its own duration: 800 ms of
		  					// caching gives an 800 ms delay, while 3000 ms gives none.
		  					if (System.currentTimeMillis() - cache_start_time < 2000) {
		  					        messageDelay = System.currentTimeMillis() - cache_start_time;
		  					}
		  				}
		  				handler.sendMessageDelayed(message, messageDelay);
		  				layoutHandlerInvoked = true;
					}
				}
			}else {
				// A reply that does not parse goes to the inherited JSONException handler, and no
				// cache file is written.
				JSONException("");
			}
		}
		
		@Override
		public void onException(final Exception e) {
			// TODO: the message logic makes the assumption that 
			// this is the start screen.  We need to revisit this later
			if (activity == null) {
				return;
			}
			// The UI work is moved onto the main thread; FINISH is posted so the welcome screen
			// closes before the no-connection dialog shows.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Message message = Message.obtain();
					message.arg1 = WelcomeScreen.FINISH.ordinal();
					primaryViewSwitcherHandler.sendMessage(message);
					
					NoConnectionDialog.showDialog(activity);
				}
			});
		}
	}
	
	/**
	 * Adds each parsed deal to the session and saves the raw reply under its deal id, the file
	 * name that getDeals checks before it fetches.
	 */
	protected class DealListener extends BaseResponseListener {
		public DealListener() {
		}
		
		@Override
		public void onComplete(final String response) {
			if (activity == null) {
				return;
			}
			Context context = activity.getApplicationContext();
			Deal deal = JSONUtil.extractDeal(response, session);
			if (deal != null) {
				Top10Session.add_deal(deal);
				// cache the deal locally
				String deal_id = deal.getDeal_id();
				ContentUtil.saveToFile(context, deal_id, response);
			}else {
				JSONException("");
			}
		}
		
		@Override
		public void onException(final Exception e) {
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					NoConnectionDialog.showDialog(activity);
				}
			});
		}
	}
	
	protected class ContentListener extends BaseResponseListener {
		public ContentListener() {
		}
		
		@Override
		public void onComplete(final String response) {
			if (activity == null) {
				return;
			}
			Context context = activity.getApplicationContext();
			// Only a response that passes isValidResponse replaces the stored mobile content for
			// this app type.
			if (JSONUtil.isValidResponse(response)) {
				ContentUtil.putMobileContent(context,myAppType,response);
			}else {
				JSONException("");
			}
		}
	}
}
