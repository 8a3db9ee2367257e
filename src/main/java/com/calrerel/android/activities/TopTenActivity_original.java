/*
 * Builds the Top 10 collection screen. onCreate picks the phone layout when
 * Top10Session.getDevice_layout() is 0 and the larger layout otherwise, colours the center and
 * footer panels through colorMap from the server's template name, wires the About, Feedback and
 * Share buttons, and calls refreshData. The grid and the related-apps gallery get their adapters
 * only when the handler from createHandler receives a message; their click listeners open a deal
 * as a dialog on the phone layout or as a DealItem activity otherwise. The checkOnResume flag
 * links the button handlers to onPause, onStart and onResume, and onDestroy clears both adapters
 * and unbinds the layout's drawables.
 */
package com.calrerel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.dialogs.AppAlertDialog;
import com.calrerel.android.dialogs.DealItemDialog;
import com.calrerel.android.dialogs.InstallMoreApps;
import com.calrerel.android.dialogs.RateDialog;
import com.calrerel.android.dialogs.SeeMoreApps;
import com.calrerel.android.dialogs.TellFriends;
import com.calrerel.android.models.Deal;
import com.calrerel.common.AnalyticsLogger;
import com.calrerel.common.helpers.MessageQueue;
import com.calrerel.common.helpers.ServerHelper;
import com.calrerel.common.model.AppContentResponse;
import com.calrerel.common.util.ContentUtil;
import com.calrerel.common.util.MemoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Class that handles calls to display the all the apps in the Top 10 collection
 *
 *  GridView used in the display of the present collection is available.  Related 
 *  app collections are available as a gallery display.  
 *  
 *  An email client is available. 
 *  
 */
public class TopTenActivity_original extends TopTenActivityBase
{

	// Tag for logger messages 
	public final String TAG = "TopTen";

	/**
	 * Keys are a template name plus "_center" or "_bottom", with "_phone" added for narrow
	 * screens. "default" has no "_phone" entries, so on a narrow screen it reaches the default
	 * drawables only through the fallback branch in onCreate.
	 */
	private static HashMap<String,Integer> colorMap = new HashMap<String,Integer>();
	static {
		// This maps data from the server to the proper label colors
		// 1st part is used to lookup, then either_phone or "" is added depending on screen width
		colorMap.put("default_center",R.drawable.background_center); 
    	colorMap.put("default_bottom",R.drawable.background_bottom); 
    	colorMap.put("androidgreen_center",R.drawable.androidgreen_center); 
    	colorMap.put("androidgreen_bottom",R.drawable.androidgreen_bottom);
    	colorMap.put("darkblue_center",R.drawable.darkblue_center); 
    	colorMap.put("darkblue_bottom",R.drawable.darkblue_bottom); 
    	colorMap.put("gray_center",R.drawable.gray_center); 
    	colorMap.put("gray_bottom",R.drawable.gray_bottom); 
    	colorMap.put("lightblue_center",R.drawable.lightblue_center); 
    	colorMap.put("lightblue_bottom",R.drawable.lightblue_bottom); 
    	colorMap.put("mediumblue_center",R.drawable.mediumblue_center); 
    	colorMap.put("mediumblue_bottom",R.drawable.mediumblue_bottom); 
    	colorMap.put("orange_center",R.drawable.orange_center); 
    	colorMap.put("orange_bottom",R.drawable.orange_bottom);
    	colorMap.put("scarlet_center",R.drawable.scarlet_center); 
    	colorMap.put("scarlet_bottom",R.drawable.scarlet_bottom); 
    	colorMap.put("sportgreen_center",R.drawable.sportgreen_center); 
    	colorMap.put("sportgreen_bottom",R.drawable.sportgreen_bottom);
    	colorMap.put("wine_center",R.drawable.wine_center); 
    	colorMap.put("wine_bottom",R.drawable.wine_bottom); 
    	colorMap.put("crimson_center",R.drawable.crimson_center); 
    	colorMap.put("crimson_bottom",R.drawable.crimson_bottom); 
    
    	// Phone images 
    	colorMap.put("androidgreen_center_phone",R.drawable.androidgreen_center_phone); 
    	colorMap.put("androidgreen_bottom_phone",R.drawable.androidgreen_bottom_phone);
    	colorMap.put("darkblue_center_phone",R.drawable.darkblue_center_phone); 
    	colorMap.put("darkblue_bottom_phone",R.drawable.darkblue_bottom_phone); 
    	colorMap.put("gray_center_phone",R.drawable.gray_center_phone); 
    	colorMap.put("gray_bottom_phone",R.drawable.gray_bottom_phone); 
    	colorMap.put("lightblue_center_phone",R.drawable.lightblue_center_phone); 
    	colorMap.put("lightblue_bottom_phone",R.drawable.lightblue_bottom_phone); 
    	colorMap.put("mediumblue_center_phone",R.drawable.mediumblue_center_phone); 
    	colorMap.put("mediumblue_bottom_phone",R.drawable.mediumblue_bottom_phone); 
    	colorMap.put("orange_center_phone",R.drawable.orange_center_phone); 
    	colorMap.put("orange_bottom_phone",R.drawable.orange_bottom_phone);
    	colorMap.put("scarlet_center_phone",R.drawable.scarlet_center_phone); 
    	colorMap.put("scarlet_bottom_phone",R.drawable.scarlet_bottom_phone); 
    	colorMap.put("sportgreen_center_phone",R.drawable.sportgreen_center_phone); 
    	colorMap.put("sportgreen_bottom_phone",R.drawable.sportgreen_bottom_phone);
    	colorMap.put("wine_center_phone",R.drawable.wine_center_phone); 
    	colorMap.put("wine_bottom_phone",R.drawable.wine_bottom_phone); 
    	colorMap.put("crimson_center_phone",R.drawable.crimson_center_phone); 
    	colorMap.put("crimson_bottom_phone",R.drawable.crimson_bottom_phone); 
    	
	}

	private boolean checkOnResume;
	private GridView topTenView;
	private Gallery gallery;
	
	/** Called when the activity is first created 
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the field already holds TOPTEN while the base class's
		// onCreate runs.
		myAppType = ContentUtil.AppType.TOPTEN;
		super.onCreate(savedInstanceState);

		// Each button handler clears this flag before leaving the screen. The next onPause, onStart
		// and onResume then skip garbage collection, the package check and the pending messages.
		// onResume sets it back to true, so only one return is skipped.
		checkOnResume = true;

		// Tags used to identify the app collection
		String tag_apps = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAG_APPS);
		// Both tag strings are stored in Top10Session, so later code can read them from there
		// instead of from the app content.
		Top10Session.setTag_deals_keyword(tag_apps);

		String tag_related = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAG_RELATED);
		Top10Session.setTag_deals_related_keyword(tag_related); 

		ServerHelper helper = new ServerHelper(session);
		
		// Which device family is being used.  Create fields for the appropriate user interface
		TextView textview = null;
		Button aboutButton;
		Button sendFeedbackButton;
		Button shareButton;
		LinearLayout centerLayout = null;
		LinearLayout bottomLayout = null;
		
    	
		// Layout 0 uses the phone views, which have no description text and no ad setup. Every
		// other value takes the larger layout below, which also fills the description and calls
		// initAdWhirl.
		if (Top10Session.getDevice_layout()==0)
		{
			// Define the main content area 
			setContentView(R.layout.topten_phone);
			
			// Link items from the view to fields used in this class
			textview = (TextView) findViewById(R.id.app_name_phone);
			aboutButton = (Button) findViewById(R.id.about_phone);
			sendFeedbackButton = (Button) findViewById(R.id.feedback_phone);
			shareButton = (Button) findViewById(R.id.share_phone);

			// Handle dynamic items
			centerLayout = (LinearLayout) findViewById(R.id.layout_center_phone);
			bottomLayout = (LinearLayout) findViewById(R.id.footer_phone);
			topTenLayout = (LinearLayout) findViewById(R.id.top_ten_phone);
	    	topTenWelcome = (ImageView) findViewById(R.id.welcome_phone);
		}
		else
		{
			setContentView(R.layout.topten_original);

			// Link items from the view to fields used in this class
			textview = (TextView) findViewById(R.id.app_name);			
			aboutButton = (Button) findViewById(R.id.about);
			sendFeedbackButton = (Button) findViewById(R.id.feedback);
			shareButton = (Button) findViewById(R.id.share);
			
			TextView desc = (TextView) findViewById(R.id.description);
			desc.setText(Top10Session.getAppDescription());      
			
			// Handle dynamic items
			centerLayout = (LinearLayout) findViewById(R.id.layout_center);
			bottomLayout = (LinearLayout) findViewById(R.id.footer);
			topTenLayout = (LinearLayout) findViewById(R.id.top_ten_original);
	    	topTenWelcome = (ImageView) findViewById(R.id.welcome_original);
	    	
	    	// Figure out adwhirl now
	    	initAdWhirl(Top10Session.getAdwhirlKey());
		}

		String colorName = Top10Session.getAppContent().getUITemplateType();
    	// Below 1280 pixels of width "_phone" is appended, so "orange" at 800 pixels becomes
    	// "orange_center_phone". A null or unknown template name, or one without drawables for
    	// this width (such as "default" on a phone), falls back to the default drawables.
    	if (colorName!=null && colorMap.containsKey(colorName +"_center"+(Top10Session.getDevice_width()<1280?"_phone":"")))
    	{
    		// Also check if we are displaying on a highres device/tablet or not (For phones)
    		centerLayout.setBackgroundResource(colorMap.get(colorName+"_center"+(Top10Session.getDevice_width()<1280?"_phone":"")));
    		// Uses the same width test as the containsKey check. Only the "_center" key is
    		// checked, so a template must have both "_center" and "_bottom" entries for this
    		// width.
    		bottomLayout.setBackgroundResource(colorMap.get(colorName+"_bottom"+(Top10Session.getDevice_width()<1280?"_phone":"")));
    	}
    	else
    	{
    		centerLayout.setBackgroundResource(colorMap.get("default_center"));
    		bottomLayout.setBackgroundResource(colorMap.get("default_bottom"));
    	}

		
		
		textview.setText(Top10Session.getAppName());

		aboutButton.setHapticFeedbackEnabled(true);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cleared before the About activity starts, so returning from it skips the resume
				// work.
				checkOnResume = false;
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			    final Intent intent = new Intent(v.getContext(), About.class);
			    startActivity(intent);
			    AnalyticsLogger.logAbout(Top10Session.getAppPackageName());
			}
		});

		sendFeedbackButton.setHapticFeedbackEnabled(true);
		sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkOnResume = false;
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				sendFeedback();
				AnalyticsLogger.logFeedback(Top10Session.getAppPackageName());
			}
		});

		shareButton.setHapticFeedbackEnabled(true);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkOnResume = false;
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				// Uses the activity field rather than v.getContext() as the email's context.
				TellFriends.sendEmail(activity);
				AnalyticsLogger.logShare(Top10Session.getAppPackageName());
			}
		});

		Context context = activity.getApplicationContext();
		// The grid and gallery stay empty, and topTenLayout stays at its layout visibility, until
		// handleMessage runs.
		refreshData(context,helper,false);
	} // end onCreate

	@Override
	protected void onRestart() 
	{
	    super.onRestart();
	}
	
	@Override
	protected void onStart()
	{
   	    Log.d(TAG, "onStart");
		// Garbage collection is skipped when the screen is being re-entered from one of its own
		// buttons.
		if (checkOnResume)
		{
			System.gc();
		}
		
		super.onStart();
		AnalyticsLogger.onStartSession(this, Top10Session.getAppPackageName());
	}

	@Override
	public void onResume()
	{
		Log.d(TAG, "onResume");
		// A normal resume collects garbage, rechecks installed packages and shows up to five
		// queued dialogs. A return from a button screen skips all three, and the flag is then
		// reset, so only that one resume is skipped.
		if (checkOnResume)
		{
			System.gc();
			checkPackagesInstalled();
			onShowMessages();
		}
		checkOnResume = true;
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
        Log.d(TAG, "onDestroy");
		// The views are looked up by id again, so the adapters are cleared even if the fields were
		// never set. The null checks cover the case where handleMessage never attached an adapter.
		topTenView = (GridView) findViewById(Top10Session.getDevice_layout()==0?R.id.top_ten_collection_phone:R.id.top_ten_collection);
        if (topTenView!=null && topTenView.getAdapter()!=null)
        {
        	((GridAdapter)topTenView.getAdapter()).clear();
        }
        
        gallery = (Gallery) findViewById(Top10Session.getDevice_layout()==0?R.id.related_collections_phone:R.id.related_collections);
        if (gallery!=null && gallery.getAdapter()!=null)
        {
        	((RelatedAppsAdapter)gallery.getAdapter()).clear();
        }
        // The drawables are unbound before the fields are nulled, because after that the layout
        // can no longer be reached from here.
        MemoryUtil.unbindDrawables(topTenLayout);
        MemoryUtil.unbindDrawables(topTenWelcome);
        topTenLayout = null;
        topTenWelcome = null;
        topTenView = null;
        gallery = null;
								
		super.onDestroy();
	}
	
    @Override
    protected void onPause() 
    {
        Log.d(TAG, "onPause");
        super.onPause();

        AnalyticsLogger.onPause(Top10Session.getAppPackageName());
        
        // Same rule as onStart: no forced collection when leaving through a button.
        if (checkOnResume)
        {
    		// force garbage collection
        	System.gc();
        }
    }
    
    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop");
        super.onStop();
        
        AnalyticsLogger.onStop(this,Top10Session.getAppPackageName());
    	// Runs whatever the flag holds, unlike onPause and onStart.
    	System.gc();
    }
	
	/**
	 * Pulls at most five messages and stops at the first call that returns false. With two
	 * messages queued it makes three calls: two show dialogs and the third finds nothing.
	 */
	public void onShowMessages(){
		int count = 0;
		boolean result = true;
		while(count < 5 && result){
			result = this.showPendingMessage();
			count++;
		}
	}
	
	/** Pulls the next pending message and shows its dialog. 
	 *  Used to display new user dialogs. 
	 * @return true if a message was handled, false if not
	 */
	
	public boolean showPendingMessage(){
		boolean handled = false;
		// Each call consumes one message. A null or empty result returns false. Any other string
		// returns true, even one that matches none of the four names below, in which case no
		// dialog is shown.
		String msgToShow = MessageQueue.pullMessage(this.session);
		if (msgToShow!=null && msgToShow.length()>0)
		{
			if (msgToShow.equals("TellFriends"))
				TellFriends.showDialog(this,false);
			else if (msgToShow.equals("InstallApps"))
				InstallMoreApps.showDialog(this);
			else if (msgToShow.equals("ShowRateMessage"))
				RateDialog.showDialog(this,false);
			else if (msgToShow.equals("SeeMoreApps"))
				SeeMoreApps.showDialog(this);
			handled = true;
		}		
		return handled;
	}
	
	/**
	 * Builds one Deal per installed application, with only its title set to the package name.
	 */
	public ArrayList<Deal> getDeals()
	{
		final List<?> pkgAppList = getPackageManager().getInstalledApplications(0); 
		ArrayList<Deal> pkgDeals = new ArrayList<Deal>();
		
		for(Object obj:pkgAppList)
		{
			try
			{
				// Splits the string form of each entry at spaces, takes the second token and drops
				// its last character. For example, "Info{1f com.example.app}" gives
				// "com.example.app". An entry with fewer than two tokens throws, and that entry is
				// logged and skipped.
				String packagename = obj.toString().split(" ")[1].substring(0,obj.toString().split(" ")[1].length()-1);

				Deal d = new Deal();
				d.title = packagename;
				pkgDeals.add(d);
			}
			catch(Exception e)
			{
				Log.e(TAG,"Caught unexpected error",e);
			}
		}
		
		return pkgDeals;
	}
	
	@Override
	protected void checkPackagesInstalled()
	{
		// check if any packages have been removed or installed
		super.checkPackagesInstalled();
		// Both views stay null until handleMessage has run, and are nulled again in onDestroy, so
		// these checks cover the case where no data has arrived yet.
		if (topTenView!=null)
		{
	        topTenView.invalidateViews();
		}
			
        // this will refresh the related apps list
        if (gallery!=null)
        {
	        ((RelatedAppsAdapter)gallery.getAdapter()).notifyDataSetChanged();
        }
	}
		
	@Override
	protected Handler createHandler() 
	{
		// The two listeners are created once per handler and attached again each time a message
		// arrives.
		final Handler handler = new Handler() {

			AdapterView.OnItemClickListener gridItemListener = new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					// The row's tag must be a GridAdapter.ViewHolder, and the deal is found by its
					// id rather than by the position argument.
					String deal_id = ((GridAdapter.ViewHolder)v.getTag()).deal_id;
					Deal deal = Top10Session.get_tag_deal_by_id(deal_id);

					
					if (deal!=null)
					{
						// An empty deal cell opens the suggest-an-app email instead of a deal
						// view, and no analytics event is logged for it.
						if (deal.isEmptyDeal()==true){
							sendSuggestAnAppEmail();
						}
						else {				
																
							if (Top10Session.getDevice_layout()==0)
							{
							    // The phone layout shows the deal as a dialog over this screen;
							    // other layouts start a DealItem activity with the same "tag" type
							    // and id.
							    DealItemDialog.showDialog(activity,"tag", deal_id);
							}
							else
							{
							    final Intent intent = new Intent(v.getContext(), DealItem.class);
							    intent.putExtra("type", "tag");
							    intent.putExtra("deal_id", deal_id);
							    Log.d(TAG,"Launching DealItem activity");
							    startActivity(intent);
							}							
							
							AnalyticsLogger.otherEvents("tap_to_view_top_10_app_" + deal.getPkg_name(), deal.getPkg_name());
						}
					}
					else
					{
				    	// Reached when the id is no longer found in Top10Session's tag deals.
				    	AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "Could not get the details. Try again in few moments.", "Close",false);
					}
				}
			};
			
			AdapterView.OnItemClickListener relatedAppItemListener = new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					String deal_id = ((RelatedAppsAdapter.ViewHolder)v.getTag()).deal_id;
					// A related deal is searched among the related deals first and then among the
					// main tag deals. If neither holds the id, the tap does nothing, with no alert
					// unlike the grid.
					Deal deal = Top10Session.get_tag_deal_related_by_id(deal_id);
					if (deal==null)
					{
						deal = Top10Session.get_tag_deal_by_id(deal_id);
					}
					if (deal!=null)
					{
						// Here the event is logged before the deal opens, while the grid listener
						// logs it afterwards.
						AnalyticsLogger.otherEvents("tap_to_view_cross_sell_app_" +  deal.getPkg_name(), deal.getPkg_name() );
						if (Top10Session.getDevice_layout()==0)
						{
						    DealItemDialog.showDialog(activity,"tag", deal_id);
						}
						else
						{
						    final Intent intent = new Intent(v.getContext(), DealItem.class);
						    intent.putExtra("type", "tag");
						    intent.putExtra("deal_id", deal_id);
						    startActivity(intent);
						}
					}
				}
			};
			
			public void handleMessage(Message msg) 
			{
				// A list that arrives after onDestroy has no screen to fill.
				if (activity == null) {
					return;
				}
				// Stop the trace
				if (session.useTraceView)
				{
					// Tracing is stopped here only when the session's useTraceView flag is set.
					Debug.stopMethodTracing();
				}
				
				// The collection layout is made visible only once data has arrived.
				topTenLayout.setVisibility(LinearLayout.VISIBLE);

				//////////////////////////////////////////////////////////////////////
				// Top 10 Grid
				//////////////////////////////////////////////////////////////////////
				topTenView = (GridView) findViewById(Top10Session.getDevice_layout()==0?R.id.top_ten_collection_phone:R.id.top_ten_collection);
				// A new GridAdapter over the session's current tag deals replaces any earlier
				// adapter each time a message is handled.
				topTenView.setAdapter(new GridAdapter(activity, Top10Session.getTag_deals()));
				topTenView.setOnItemClickListener(gridItemListener);

				//////////////////////////////////////////////////////////////////////
				// Related Apps -- Gallery
				//////////////////////////////////////////////////////////////////////				
				List<Deal> related_collections = Top10Session.getRelated_deals();
				gallery = (Gallery) findViewById(Top10Session.getDevice_layout()==0?R.id.related_collections_phone:R.id.related_collections);

		        // The third argument to RelatedAppsAdapter is passed as 1 here.
		        gallery.setAdapter(new RelatedAppsAdapter(activity, related_collections, 1));
		        gallery.setOnItemClickListener(relatedAppItemListener);
				
				// center all results in the gallery
				int dim = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.app_icon_image_width);
				int spacing = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.gallery_spacing);
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				// center the gallery by moving 1/2 the width and then minus
				// the view width which is roughly the same size as the icon size
				
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
				// The left margin is minus half the screen width plus 3.4 icon slots. With a width
				// of 800, an icon width of 72 and spacing of 8, (72+8)*3.4 = 272 and 800/2 = 400,
				// so the margin is -672. The cast truncates only after the multiplication.
				mlp.setMargins(-(dm.widthPixels/2+ (int)((dim+spacing)*3.4)),mlp.topMargin,mlp.rightMargin,mlp.bottomMargin);
				
			}
		};
		
		return handler;
	}
}
