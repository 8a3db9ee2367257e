/*
 * Drives the fan-app home screen: it reads feed keywords and URLs from the app content, copies
 * them into Top10Session, and refreshContent hands one task per configured feed to ServerHelper.
 * Each listener shown here parses its feed into a Top10Session list and posts to a Handler field,
 * which fills that feed's horizontal row with hidden thumbnails and calls endContentRowLoading to
 * swap out the Loading placeholder. contentRowsExpected and contentRowsLoading track which rows
 * are wanted and which are still pending. Tapping a thumbnail stores the item and its list in
 * Top10Session and calls showDetailView, which builds a strip of WebViews while a helper thread
 * waits for the centered page to finish loading before LoaderHandler reveals the strip. Swipes and
 * drags go through scrollToItem, which keeps only pages near scrollItem loaded.
 */
package com.calrerel.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrerel.android.AppConstants;
import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.dialogs.AppAlertDialog;
import com.calrerel.android.dialogs.DealItemDialog;
import com.calrerel.android.dialogs.InstallMoreApps;
import com.calrerel.android.dialogs.RateDialog;
import com.calrerel.android.dialogs.SeeMoreApps;
import com.calrerel.android.dialogs.TellFriends;
import com.calrerel.android.helpers.ImageLoaderHelper;
import com.calrerel.android.helpers.YouTubeHelper;
import com.calrerel.android.models.Deal;
import com.calrerel.android.models.Item;
import com.calrerel.android.models.Member;
import com.calrerel.android.tasks.FetchAppContentTask;
import com.calrerel.android.tasks.GoogleNewsTask;
import com.calrerel.android.tasks.PhotoBucketTask;
import com.calrerel.android.tasks.RSSTask;
import com.calrerel.android.tasks.TagDealListTask;
import com.calrerel.android.tasks.TwitterFeedTask;
import com.calrerel.android.tasks.YoutubeChannelTask;
import com.calrerel.android.util.StringUtil;
import com.calrerel.android.util.XMLUtil;
import com.calrerel.common.AnalyticsLogger;
import com.calrerel.common.DeviceUtils;
import com.calrerel.common.helpers.MessageQueue;
import com.calrerel.common.helpers.ServerHelper;
import com.calrerel.common.listeners.BaseResponseListener;
import com.calrerel.common.model.AppContentResponse;
import com.calrerel.common.util.ContentUtil;
import com.calrerel.common.util.MemoryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes fields it does not declare (activity, session, handler, imageLoader,
 * topTenLayout, topTenWelcome, myAppType, welcomeScreenActivity), so the base class owns their
 * lifetime; several handlers below check the activity field before touching views.
 */
public class TopTenActivity_fanapp_main extends TopTenActivityBase {
  public static final String TAG = "TopTenFan";
  
  private static final int WEBVIEW_COUNT = 20;
  /**
   * The detail pages are laid out at a fixed pitch of WEBVIEW_WIDTH plus both margins, 670 + 2 *
   * 20 = 710 px, and both the drag snap and scrollToItem compute positions from that pitch.
   */
  public static final int WEBVIEW_WIDTH = 670;
  public static final int WEBVIEW_HEIGHT = 420;
  public static final int WEBVIEW_X_MARGIN = 20;

  /**
   * BLANK_HTML is matched by reference in loadContentsFromData, so it must be passed as this field
   * or as an identical string literal; identical literals are interned by Java and share one
   * reference, which is why BLANK_WHITE_HTML and the literal in showPhotoBucketItem are also
   * treated as blank.
   */
  private final String BLANK_HTML = "<html><body style=\"margin: 0px; background-color: #FFFFFF;\"></body></html>";
  private final String BLANK_WHITE_HTML = "<html><body style=\"margin: 0px; background-color: #FFFFFF;\"></body></html>";

  /**
   * With a delta of 2 a window of five pages (current plus two on each side) is kept loaded; photo
   * types add SCROLL_PRELOAD_DELTA_ONE for a window of seven.
   */
  private final int SCROLL_PRELOAD_DELTA = 2;
  private final int SCROLL_PRELOAD_DELTA_ONE = 1;
  private final int SCROLL_PRELOAD_DELTA_MINIMUM = 0;
  
  /**
   * Set by showProgDialog and cleared by dismissProgDialog, so a non-null value means a progress
   * dialog is on screen.
   */
  private ProgressDialog progDialog;

  // Read by the thread that waits for the page, so each write is seen there at once.
  private volatile CustomWebClient webClient;
  private HorizontalScrollView hScrollView;

  /**
   * Help overlay shown by the info button and, once per activity instance, automatically for new
   * users; infoViewShown is the once-only guard.
   */
  private ImageView infoView;
  private boolean infoViewShown;

  //variables for fling gesture
  private static final int SWIPE_MIN_DISTANCE = 5;
  /**
   * A fling counts as a page change only when the finger travels more than SWIPE_MIN_DISTANCE (5
   * px) horizontally and the horizontal speed exceeds 300 px/s; slower moves fall through to the
   * drag snap.
   */
  private static final int SWIPE_THRESHOLD_VELOCITY = 300;
  private GestureDetector gestureDetector;

  /**
   * Index of the centered detail page, shared by position in Top10Session's detail list and in
   * webViews; WebListHandler sets it to -1 until it finds the tapped item's link.
   */
  private int scrollItem;
  /**
   * Grows to the longest detail list seen and is reused on later openings; views beyond the
   * current list are set GONE rather than removed.
   */
  private ArrayList<WebView> webViews = new ArrayList<WebView>();
  /**
   * Cleared before leaving for About, feedback or share, so the next onResume skips the package
   * check, pending messages and deal-row re-render; onResume sets it back to true on every pass.
   */
  private boolean checkOnResume;
  private LayoutInflater inflater;
  
  /**
   * Created once in onCreate and only ever added to, so a row expected in any earlier refresh
   * stays expected; refreshContent hides rows that have no entry here.
   */
  private ConcurrentHashMap<CONTENT_ROWS, Boolean> contentRowsExpected;
  /**
   * Replaced with an empty map at the start of each refreshContent; endContentRowLoading removes a
   * row when it is rendered, and an empty map means every started row has finished.
   */
  private ConcurrentHashMap<CONTENT_ROWS, Boolean> contentRowsLoading;
  
  /**
   * Sets myAppType before calling super.onCreate, so it already holds FAN for anything the base
   * class does during that call; then it gathers the feed settings into a Member and hands them to
   * the Member overload, which builds the UI.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    this.myAppType = ContentUtil.AppType.FAN;
    super.onCreate(savedInstanceState);
    
    checkOnResume = true;
    infoViewShown = false;
    contentRowsExpected = new ConcurrentHashMap<CONTENT_ROWS, Boolean>();
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // The apps tag becomes the tag-deals keyword that refreshContent checks before loading the
    // DEAL_APPS row.
    String tag_apps = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAG_APPS);
    Top10Session.setTag_deals_keyword(tag_apps);
    
    String tag_related = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAG_RELATED);
    // StringUtil.isEmpty decides the fallback, so the alternate key is read whenever the primary
    // related tag is missing or empty.
    if(StringUtil.isEmpty(tag_related)) {
      tag_related = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAG_RELATED_ALT);
    }
    Top10Session.setTag_deals_related_keyword(tag_related);
    
    // Unlike the other feeds, the YouTube value comes from YouTubeHelper rather than from an app
    // content key.
    String youtube_keyword = YouTubeHelper.getSearchApiUrl();
    String twitter_keyword = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_TWITTER_URL);
    String news_keyword = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_NEWS_KEYWORD);
    String news_channel = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_NEWS_CHANNEL);
    String photobucket_keyword = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_PHOTOBUCKET_URL);
    String tag_embed_keyword = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAG_EMBED);
    String blog_rss_url = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_BLOG_URL);
    String flickr_url = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_FLICKR_URL);
    
    // The constructor takes no Flickr argument, so that URL is set on the next line; the Member
    // overload then copies every field into Top10Session.
    Member dataMember = new Member(Top10Session.getAppName(), youtube_keyword, twitter_keyword, photobucket_keyword,
        news_channel, news_keyword, tag_embed_keyword, blog_rss_url);
    dataMember.setFlickr_url(flickr_url);
    this.onCreate(dataMember);
  }
  
  /**
   * Copies each feed setting into Top10Session, where refreshContent reads them to choose which
   * rows to load, then inflates the phone or tablet layout, wires the buttons and starts the first
   * refresh.
   */
  public void onCreate(final Member member) {
    Top10Session.setYoutube_url(member.getYoutube_keyword());
    Top10Session.setTwitter_channel_keyword(member.getTwitter_keyword());
    Top10Session.setTwitter_feed_thumb_url(member.getThumb_url());
    Top10Session.setPhotobucket_keyword(member.getPhotobucket_keyword());
    Top10Session.setGoogle_news_channel_keyword(member.getYahoonews_keyword());
    Top10Session.setTag_embed_keyword(member.getTag_embed_keyword());
    Top10Session.setBlog_url(member.getBlog_url());
    Top10Session.setFlickr_url(member.getFlickr_url());

    TextView title;
    Button shareButton;
    Button feedbackButton;
    Button aboutButton;
    Button refreshButton = null;
    Button infoButton = null;
    
    // A device layout of 0 selects the phone layout with refresh and info buttons and a help
    // overlay; any other value selects the tablet layout and initialises ads with the session's
    // key.
    if (Top10Session.getDevice_layout() == 0) {
      this.setContentView(R.layout.topten_fanapp_phone);
      title = (TextView) findViewById(R.id.title_fanapp_phone);
      shareButton = (Button) findViewById(R.id.button_share_fanapp_phone);
      feedbackButton = (Button) findViewById(R.id.button_feedback_fanapp_phone);
      aboutButton = (Button) findViewById(R.id.button_about_fanapp_phone);
      refreshButton = (Button) findViewById(R.id.button_refresh_fanapp_phone);
      infoButton = (Button) findViewById(R.id.button_info_fanapp_phone);
      
      infoView = (ImageView) findViewById(R.id.info_overlay);

      topTenLayout = (LinearLayout) this.findViewById(R.id.top_ten_fanapp_phone);
      topTenWelcome = (ImageView) this.findViewById(R.id.welcome_fanapp_phone);
    } else {
      this.setContentView(R.layout.topten_fanapp);
      title = (TextView) findViewById(R.id.title_fanapp);
      shareButton = (Button) findViewById(R.id.button_share_fanapp);
      feedbackButton = (Button) findViewById(R.id.feedback);
      aboutButton = (Button) findViewById(R.id.about);

      initAdWhirl(Top10Session.getAdwhirlKey());
      topTenLayout = (LinearLayout) this.findViewById(R.id.top_ten_fanapp);
    }

    title.setText(Top10Session.getAppName());
    // The message is only queued here, so screenCenterHandler sizes the layout and starts the
    // welcome screens after onCreate has returned.
    final Message msg = new Message();
    screenCenterHandler.sendMessage(msg);

    infoButton.setHapticFeedbackEnabled(true);
    infoButton.setOnClickListener(new OnClickListener() {
      public void onClick(final View v) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        infoView.setVisibility(View.VISIBLE);
        AnalyticsLogger.otherEvents("tap_to_view_help", Top10Session.getAppPackageName());
      }
    });
    
    // Any touch on the overlay hides it; returning true consumes the touch so it does not reach
    // the views underneath.
    infoView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        infoView.setVisibility(View.GONE);
        return true;
      }
    });
    
    aboutButton.setHapticFeedbackEnabled(true);
    aboutButton.setOnClickListener(new OnClickListener() {
      public void onClick(final View v) {
        // Clearing checkOnResume means returning from About does not re-run the package check and
        // message queue in onResume.
        checkOnResume = false;
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        final Intent intent = new Intent(v.getContext(), About.class);
        startActivity(intent);
        
        AnalyticsLogger.logAbout(Top10Session.getAppPackageName());
      }
    });
    
    // Starts a full reload of every configured feed, the same path onCreate uses.
    refreshButton.setHapticFeedbackEnabled(true);
    refreshButton.setOnClickListener(new OnClickListener() {
      public void onClick(final View v) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        
        refreshContent();
        
        AnalyticsLogger.otherEvents("tap_to_refresh", Top10Session.getAppPackageName());
      }
    });

    feedbackButton.setHapticFeedbackEnabled(true);
    feedbackButton.setOnClickListener(new OnClickListener() {
      public void onClick(final View v) {
        checkOnResume = false;
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        sendFeedback();
        
        AnalyticsLogger.logFeedback(Top10Session.getAppPackageName());
      }
    });

    shareButton.setHapticFeedbackEnabled(true);
    shareButton.setOnClickListener(new OnClickListener() {
      public void onClick(final View v) {
        checkOnResume = false;
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        TellFriends.sendEmail(activity);
        
        AnalyticsLogger.logShare(Top10Session.getAppPackageName());
      }
    });

    // The top strip and the round back button share backButtonListener, so both close the detail
    // strip or, when it is hidden, finish the activity.
    final LinearLayout layoutTop = (LinearLayout) this.findViewById(R.id.web_list_layout_top);
    layoutTop.setOnClickListener(backButtonListener);

    final Button backButton = (Button) this.findViewById(R.id.button_back_round);
    backButton.setHapticFeedbackEnabled(true);
    backButton.setOnClickListener(backButtonListener);

    gestureDetector = new GestureDetector(new ScrollGestureDetector());
    hScrollView = (HorizontalScrollView) this.findViewById(R.id.web_list_scroll);
    // Flings are handled first by ScrollGestureDetector; any other gesture that ends with a lift
    // or cancel snaps to the nearest page, and returning false for the remaining events lets the
    // scroll view follow the finger.
    hScrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
          return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          int scrollX = hScrollView.getScrollX();
          int featureWidth = WEBVIEW_WIDTH+2*WEBVIEW_X_MARGIN;
          // Adding half the 710 px pitch rounds to the nearest page: scrollX 1000 gives (1000 +
          // 355) / 710 = 1, while scrollX 1100 gives 1455 / 710 = 2.
          int featureItem = (scrollX + (featureWidth / 2)) / featureWidth;
          
          scrollToItem(featureItem);
          return true;
        }
        return false;
      }
    });

    this.refreshContent();
  }

  /**
   * Marks the row as expected and pending, clears its body layout and puts a Loading label there
   * as child 0; endContentRowLoading later hides that child and shows every later one, so item
   * views must be appended after it.
   */
  private void startContentRowLoading(CONTENT_ROWS row) {
    contentRowsExpected.put(row, true);
    contentRowsLoading.put(row, true);
    
    // getRowBodyLayoutId looks up a phone-layout body for each known row.
    HorizontalScrollView hView = (HorizontalScrollView) this.findViewById(this.getRowBodyLayoutId(row.ordinal()));
    final LinearLayout layout = (LinearLayout) hView.getChildAt(0);
    layout.removeAllViews();
    
    TextView loadingTxt = new TextView(layout.getContext());
    loadingTxt.setText("   Loading...");

    layout.addView(loadingTxt);
    
    this.setRowVisibility(row.ordinal(), View.VISIBLE);
  }
  
  /**
   * Synchronized so the remove and the empty check on contentRowsLoading happen together; once the
   * last started row finishes, a new user sees the help overlay once.
   */
  private synchronized void endContentRowLoading(CONTENT_ROWS row) {
    contentRowsLoading.remove(row);
    
    HorizontalScrollView hView = (HorizontalScrollView) this.findViewById(this.getRowBodyLayoutId(row.ordinal()));
    LinearLayout layout = (LinearLayout) hView.getChildAt(0);
    // Feed handlers add their item views as GONE, and this loop is what makes them visible, hiding
    // the placeholder at index 0 at the same time.
    for(int i = 0; i < layout.getChildCount(); i++) {
      final View v = layout.getChildAt(i);
      v.setVisibility((i == 0) ? View.GONE : View.VISIBLE);
    }
    
    // With three rows started, only the third call finds the loading map empty; infoViewShown
    // keeps later refreshes from reopening the overlay.
    if(Top10Session.isNewUser() && !infoViewShown && contentRowsLoading.size() == 0) {
      infoViewShown = true;
      infoView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Each row is first made INVISIBLE, which keeps its space, then every row with a non-empty
   * setting gets a placeholder and a task; after all are queued, rows never marked as expected are
   * collapsed to GONE. With no network only the alert is shown, and the rows stay invisible.
   */
  private void refreshContent() {
    // A fresh map per refresh discards pending marks from a previous refresh, so only rows started
    // below count toward showing the help overlay.
    contentRowsLoading = new ConcurrentHashMap<CONTENT_ROWS, Boolean>();
    
    for(final CONTENT_ROWS row : CONTENT_ROWS.values()) {
      this.setRowVisibility(row.ordinal(), View.INVISIBLE);
    }
    
    ServerHelper helper = new ServerHelper(session);
    
    // Network is required to refresh the content
    if (!DeviceUtils.haveWifiConnection(activity) && !DeviceUtils.haveMobileConnection(activity)) {
      showNoNetworkAlertDialog();
    } else {
      /*
       * Youtube Channel:
       * get the data
       */
      if(!StringUtil.isEmpty(Top10Session.getYoutube_url())) {
        // The placeholder goes in before the task is queued, so a quick response cannot be
        // rendered before its row is set up.
        this.startContentRowLoading(CONTENT_ROWS.YOUTUBE);
        helper.execute(new YoutubeChannelTask(activity, new HashMap<String, String>(), new YoutubeChannelListListener(), Top10Session.getYoutube_url()));
      }
    
      /*
       * twitter feed
       */
      if(!StringUtil.isEmpty(Top10Session.getTwitter_channel_keyword())) {
        this.startContentRowLoading(CONTENT_ROWS.TWITTER);
        helper.execute(new TwitterFeedTask(activity, new HashMap<String, String>(), new TwitterFeedListener(), Top10Session.getTwitter_channel_keyword()));
      }
    
      /*
       * photo bucket
       */
      if(!StringUtil.isEmpty(Top10Session.getPhotobucket_keyword())) {
        this.startContentRowLoading(CONTENT_ROWS.PHOTOBUCKET);
        helper.execute(new PhotoBucketTask(activity, new HashMap<String, String>(), new PhotoBucketListener(), Top10Session.getPhotobucket_keyword()));
      }
      
      /*
       * google news
       */
      if(!StringUtil.isEmpty(Top10Session.getGoogle_news_channel_keyword())) {
        this.startContentRowLoading(CONTENT_ROWS.GOOGLE_NEWS);
        helper.execute(new GoogleNewsTask(activity, new HashMap<String, String>(), new GoogleNewsListener(), Top10Session.getGoogle_news_channel_keyword()));
      }
      
      /*
       * Blog rss feed
       */
      if(!StringUtil.isEmpty(Top10Session.getBlog_url())) {
        this.startContentRowLoading(CONTENT_ROWS.BLOG_RSS);
        // The item type passed to RSSListener selects both the Top10Session list it fills and the
        // message tag RSShandler matches on.
        helper.execute(new RSSTask(activity, new HashMap<String, String>(), new RSSListener("blogrss"), Top10Session.getBlog_url()));
      }
      
      /*
       * Flickr photo rss feed
       */
      if(!StringUtil.isEmpty(Top10Session.getFlickr_url())) {
        this.startContentRowLoading(CONTENT_ROWS.FLICKR);
        // Flickr is fetched with PhotoBucketTask but parsed by RSSListener as the flickr type, so
        // it ends up in RSShandler rather than PhotoBuckethandler.
        helper.execute(new PhotoBucketTask(activity, new HashMap<String, String>(), new RSSListener("flickr"), Top10Session.getFlickr_url()));
      }
      
      /*
       * Get the embedded content related to tag
       */
      if (!StringUtil.isEmpty(Top10Session.getTag_embed_keyword())) {
        this.startContentRowLoading(CONTENT_ROWS.DEAL_EMBED);
        // The three tag-deal rows share one task class; createHandler's handler renders them by
        // the TagDealType ordinal carried in msg.arg1.
        helper.execute(new TagDealListTask(activity, new HashMap<String, String>(), new TagDealListListener(TagDealType.EMBED, Top10Session.getTag_embed_keyword()), Top10Session.getTag_embed_keyword()));
      }
      
      /*
       * Get the application related to tag
       */
      if (!StringUtil.isEmpty(Top10Session.getTag_deals_keyword())) {
        this.startContentRowLoading(CONTENT_ROWS.DEAL_APPS);
        helper.execute(new TagDealListTask(activity, new HashMap<String, String>(), new TagDealListListener(TagDealType.APPS, Top10Session.getTag_deals_keyword()), Top10Session.getTag_deals_keyword()));
      }
      
      /*
       * Get the cross sell
       */
      if(!StringUtil.isEmpty(Top10Session.getTag_deals_related_keyword())) {
        this.startContentRowLoading(CONTENT_ROWS.RELATED_APPS);
        helper.execute(new TagDealListTask(activity, new HashMap<String, String>(), new TagDealListListener(TagDealType.RELATED_APPS, Top10Session.getTag_deals_related_keyword()), Top10Session.getTag_deals_related_keyword()));
      }
      
      /*
       * Get the app content
       */
      if(!AppConstants.MODE.equals("qa")) {
        // Skipped entirely when AppConstants.MODE is "qa".
        helper.execute(new FetchAppContentTask(this, Top10Session.getAppPackageName(), new HashMap<String, String>(), new ContentListener()));
      }
      
      //Hide all rows without expected content
      boolean someGone = false;
      
      // contentRowsExpected is keyed by every row started in this or any earlier refresh, so only
      // rows that were never configured are collapsed here.
      for(final CONTENT_ROWS contentRow : CONTENT_ROWS.values()) {
        Boolean rowExpected = contentRowsExpected.get(contentRow);
        if(rowExpected == null || !rowExpected) {
          Log.d(TAG, "Hiding content row: " + contentRow);
          setRowVisibility(contentRow.ordinal(),  ViewGroup.GONE);
          someGone = true;
        }
      }
    }
  }

  @Override
  protected void checkPackagesInstalled() {
    super.checkPackagesInstalled();
  }
  
  /**
   * Only when the detail strip is showing a YouTube or embed page are the WebViews paused, so
   * video or plugin playback stops while the activity is in the background; onResume mirrors this
   * check.
   */
  @Override
  public void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();

    final LinearLayout layout = (LinearLayout) this.findViewById(R.id.web_list_detail);
    if (layout.getVisibility() == View.VISIBLE
        && (Top10Session.getDetail_view_item().getType() == "youtube" || Top10Session.getDetail_view_item().getType() == "embed")) {

      for (WebView view : webViews) {
        try {
          // The method is invoked by reflection on every WebView in the strip; any exception,
          // including a missing method, is swallowed and the loop goes on to the next view.
          Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(view, (Object[]) null);
        } catch (Exception e) {
        }
      }
    }

    AnalyticsLogger.onPause(Top10Session.getAppPackageName());
  }

  /**
   * When checkOnResume is set it re-checks installed packages, drains queued messages and
   * re-renders the two deal rows from the deals already in Top10Session, so installed-app
   * checkmarks are current; it then resets checkOnResume and resumes paused WebViews under the
   * same condition onPause used.
   */
  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();

    if (checkOnResume) {
      checkPackagesInstalled();
      onShowMessages();

      System.gc();

      if (Top10Session.getTag_deals() != null) {
        // startContentRowLoading runs first so the row is back in the pending map and shows its
        // placeholder; the handler then removes the old item views after child 0 and appends fresh
        // ones.
        this.startContentRowLoading(CONTENT_ROWS.DEAL_APPS);
        Message message = Message.obtain();
        // The base handler's message format is an empty message whose arg1 carries a TagDealType
        // ordinal, the same value the handler in createHandler compares against.
        message.arg1 = TagDealType.APPS.ordinal();
        handler.sendMessage(message);
      }
      if (Top10Session.getRelated_deals() != null) {
        this.startContentRowLoading(CONTENT_ROWS.RELATED_APPS);
        Message message = Message.obtain();
        message.arg1 = TagDealType.RELATED_APPS.ordinal();
        handler.sendMessage(message);
      }
    }

    AnalyticsLogger.onResume(Top10Session.getAppPackageName());
    checkOnResume = true;

    final LinearLayout layout = (LinearLayout) this.findViewById(R.id.web_list_detail);
    if (layout.getVisibility() == View.VISIBLE
        && (Top10Session.getDetail_view_item().getType() == "youtube" || Top10Session.getDetail_view_item().getType() == "embed")) {

      for (WebView view : webViews) {
        try {
          Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(view, (Object[]) null);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Requests garbage collection before the visible lifecycle starts, except when returning from
   * About, feedback or share.
   */
  @Override
  protected void onStart() {
    if (checkOnResume) {
      System.gc();
    }
    super.onStart();
    AnalyticsLogger.onStartSession(this, Top10Session.getAppPackageName());
  }

  @Override
  protected void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
    AnalyticsLogger.onStop(this, Top10Session.getAppPackageName());
  }

  /**
   * Unbinds drawables from the main view trees, drops references to views, lists and maps, and
   * dismisses any progress dialog before handing over to the base class.
   */
  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");

    MemoryUtil.unbindDrawables(this.topTenLayout);
    MemoryUtil.unbindDrawables(this.topTenWelcome);
    MemoryUtil.unbindDrawables(hScrollView);
    MemoryUtil.unbindDrawables(infoView);
    
    this.topTenLayout = null;
    this.topTenWelcome = null;
    this.hScrollView = null;
    this.infoView = null;
    this.webViews = null;
    this.webClient = null;
    dismissProgDialog();
    this.gestureDetector = null;
    this.inflater = null;
    this.contentRowsLoading = null;
    this.contentRowsExpected = null;
    
    super.onDestroy();
  }

  /**
   * Back first closes the detail strip through backHandler, then the help overlay, and only then
   * falls through to the default behaviour.
   */
  @Override
  public void onBackPressed() {
    final LinearLayout layout = (LinearLayout) this.findViewById(R.id.web_list_detail);
    if (layout.getVisibility() == View.VISIBLE) {
      backHandler.sendEmptyMessage(0);
    } else if(infoView.getVisibility() == View.VISIBLE) {
      infoView.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Shows at most five queued messages per resume and stops at the first pull that yields nothing;
   * a queue of two shows both and ends after the third pull.
   */
  public void onShowMessages() {
    int count = 0;
    boolean hasMore = true;
    
    while(count < 5 && hasMore) {
      hasMore = showPendingMessage();
      count++;
    }
  }

  /**
   * Pulls one message from MessageQueue and opens the dialog matching its name; any non-empty
   * message, even an unrecognised one, returns true so onShowMessages keeps draining.
   */
  public boolean showPendingMessage() {
    final String msgToShow = MessageQueue.pullMessage(session);
    boolean shown = false;
    
    if (msgToShow != null && msgToShow.length() > 0) {
      shown = true;
      
      if (msgToShow.equals("TellFriends")) {
        TellFriends.showDialog(TopTenActivity_fanapp_main.this, false);
      } else if (msgToShow.equals("InstallApps")) {
        InstallMoreApps.showDialog(TopTenActivity_fanapp_main.this);
      } else if (msgToShow.equals("ShowRateMessage")) {
        RateDialog.showDialog(TopTenActivity_fanapp_main.this, false);
      } else if (msgToShow.equals("SeeMoreApps")) {
        SeeMoreApps.showDialog(TopTenActivity_fanapp_main.this);
      }
    }

    return shown;
  }

  /**
   * Opens a standalone dialog whose WebView loads the item's link directly with JavaScript and
   * plugins on, outside the detail strip.
   */
  public void showDialog(final Item item) {
    final Dialog dialog = new Dialog(activity);
    dialog.setContentView(R.layout.youtube_dialog);
    dialog.setCanceledOnTouchOutside(true);

    final WebView webview = (WebView) dialog.findViewById(R.id.webView1);
    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setPluginsEnabled(true);
    webview.loadUrl(item.getLink());

    dialog.show();
  }

  /**
   * The strip is made INVISIBLE rather than VISIBLE so WebListHandler can fill and lay it out
   * behind the progress dialog; LoaderHandler treats INVISIBLE as a first opening and reveals it
   * after scrolling.
   */
  public void showDetailView() {
    showProgDialog();

    final LinearLayout layout = (LinearLayout) TopTenActivity_fanapp_main.this.findViewById(R.id.web_list_detail);
    layout.setVisibility(View.INVISIBLE);

    WebListHandler.sendEmptyMessage(0);
  }

  /**
   * Clearing webClient first makes the helper thread wait for the client attached to the newly
   * centered page instead of one left over from an earlier load.
   */
  public void showProgDialog() {
    webClient = null;
    progDialog = ProgressDialog.show(this, "Loading", "Please wait", true);

    new Thread(new Runnable() {
      public void run() {
        int sleepMillisec = 0;
        int maxSleepMillisec = 15000;
        
        // Polls every 500 ms for up to 15000 ms, 30 polls; an interrupted sleep still counts as
        // 500 ms.
        while (sleepMillisec < maxSleepMillisec && (webClient == null || !webClient.pageLoaded)) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
          }
          sleepMillisec = sleepMillisec + 500;
        }
        
        try {
          // After the page reports finished, a further fixed wait lets the content settle: 2000 ms
          // for YouTube on wifi and 4000 ms off wifi, 100 ms or 2000 ms for other types. A YouTube
          // page that finishes at 1.2 s on wifi is seen at the 1.5 s poll and released at 3.5 s;
          // the longest path is 15 s plus 4 s.
          Thread.sleep((Top10Session.getDetail_view_item().getType() == "youtube") ? getYoutubeItemLoadWait() : getDefaultItemLoadWait());
        } catch (InterruptedException e) {

        }

        // The helper thread never touches views itself; LoaderHandler does the scroll and reveal
        // on the thread it was created on.
        LoaderHandler.sendEmptyMessage(0);
      }
    }).start();
  }

  /**
   * The null check and reset let this be called repeatedly, for example from both LoaderHandler
   * and onDestroy.
   */
  private void dismissProgDialog() {
    if (progDialog != null) {
      progDialog.dismiss();
      progDialog = null;
    }
  }
  
  /**
   * Clamps the target into the detail list, re-renders pages around it, then smooth-scrolls so the
   * target is centered; with 8 items a request for 10 becomes 7 and a request for -3 becomes 0.
   */
  public void scrollToItem(int scrollToItem) {
    if (scrollToItem >= Top10Session.getDetail_view_items().size()) {
      scrollToItem = Top10Session.getDetail_view_items().size() - 1;
    } else if (scrollToItem < 0) {
      scrollToItem = 0;
    }

    // The branch is chosen by the type of the tapped item stored in Top10Session, not the target
    // page; video pages get a progress dialog and a fresh CustomWebClient because their players
    // need time to load.
    if (scrollToItem != scrollItem &&
        (Top10Session.getDetail_view_item().getType() == "youtube" || Top10Session.getDetail_view_item().getType() == "embed") ) {
      showProgDialog();
      int fromScrollItem = scrollItem;
      scrollItem = scrollToItem;
      // Re-rendering the page being left while scrollItem already points at the new one turns its
      // player back into a thumbnail, which stops playback there.
      this.showItem(webViews.get(fromScrollItem), Top10Session.getDetail_view_items().get(fromScrollItem), fromScrollItem);

      // Walks the five positions around the new current page; the current one always gets a
      // tracking client and is re-rendered, neighbours only if they are INVISIBLE, meaning blanked
      // and never filled.
      for (int i = scrollItem - SCROLL_PRELOAD_DELTA; i <= scrollItem + SCROLL_PRELOAD_DELTA; i++) {
        if (i == scrollItem) {
          // The helper thread started by showProgDialog polls this client's pageLoaded, so it must
          // be attached before the page is loaded below.
          webClient = new CustomWebClient();
          webViews.get(scrollItem).setWebViewClient(webClient);
          webViews.get(scrollItem).setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
              // Log for JS if you want to see output
              Log.d("IDJS", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
              return true;
            }
          });
        }

        if (i >= 0 && i < webViews.size() && (i == scrollItem || webViews.get(i).getVisibility() == View.INVISIBLE)) {
          this.showItem(webViews.get(i), Top10Session.getDetail_view_items().get(i), i);
        }
      }
    } else if (scrollToItem != scrollItem) {
      // Non-video pages get no progress dialog; only INVISIBLE pages inside the window are loaded,
      // and photo types widen the window by one on each side.
      scrollItem = scrollToItem;
      int delta = 0;
      
      if(Top10Session.getDetail_view_item().getType() == "flickr" || Top10Session.getDetail_view_item().getType() == "photobucket") { 
          delta = SCROLL_PRELOAD_DELTA_ONE;
      }
      
      for (int i = scrollItem - SCROLL_PRELOAD_DELTA - delta; i <= scrollItem + SCROLL_PRELOAD_DELTA + delta; i++) {
        if (i >= 0 && i < webViews.size() && webViews.get(i).getVisibility() == View.INVISIBLE) {
          this.showItem(webViews.get(i), Top10Session.getDetail_view_items().get(i), i);
        }
      }
    }

    // Centering subtracts half of the spare width: with a main layout 800 px wide the offset is
    // (800 - 710) / 2 = 45, so page 3 scrolls to 3 * 710 - 45 = 2085.
    int itemWidth = WEBVIEW_WIDTH+2*WEBVIEW_X_MARGIN;
    LinearLayout mainLayout = (LinearLayout) this.findViewById((Top10Session.getDevice_layout() == 0) ? R.id.top_ten_fanapp_phone : R.id.top_ten_fanapp);
    int scrollOffset = (mainLayout.getWidth() - itemWidth) / 2;
    hScrollView.smoothScrollTo((scrollItem * itemWidth) - scrollOffset, 0);
  }

  /**
   * Supplies the base class's handler; messages carry a TagDealType ordinal in arg1, and each deal
   * row is filled, then endContentRowLoading reveals its items.
   */
  @Override
  protected Handler createHandler() {
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(final Message msg) {
        if (activity == null) {
          return;
        }
        // Stops method tracing on the first deal message when session.useTraceView is set.
        if (session.useTraceView) {
          Debug.stopMethodTracing();
        }
        
        // Embed items are appended after whatever the layout already holds and start GONE; a tap
        // without wifi or mobile data shows an alert instead of opening the detail strip.
        if (TagDealType.EMBED.ordinal() == msg.arg1) {
          setRowVisibility(CONTENT_ROWS.DEAL_EMBED.ordinal(), View.VISIBLE);
          
          final LinearLayout layout = (LinearLayout) TopTenActivity_fanapp_main.this.findViewById((Top10Session
              .getDevice_layout() == 0) ? R.id.embed_content_layout_phone : R.id.embed_content_layout);

          for (final Item o : Top10Session.getTag_embed_items()) {
            final ImageView image = new ImageView(layout.getContext());
            final String image_url = o.getThumb_url();
            image.setTag(image_url);
            image.setBackgroundResource(R.color.black);
            imageLoader.DisplayImage(image_url, activity, image);

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 100);
            params.leftMargin = 10;
            params.rightMargin = 10;
            image.setLayoutParams(params);
            image.setScaleType(ScaleType.FIT_CENTER);

            image.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(final View v) {
                if (!DeviceUtils.haveWifiConnection(activity) && !DeviceUtils.haveMobileConnection(activity))
                  AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "Could not get the details. Try again in few moments.", "Close", false);
                else {
                  Top10Session.setDetail_view_item(o);
                  Top10Session.setDetail_view_items(Top10Session.getTag_embed_items());
                  showDetailView();
                }
              }
            });

            image.setVisibility(View.GONE);
            layout.addView(image);
          }
          
          endContentRowLoading(CONTENT_ROWS.DEAL_EMBED);
        } else if (TagDealType.APPS.ordinal() == msg.arg1) {
          setRowVisibility(CONTENT_ROWS.DEAL_APPS.ordinal(), View.VISIBLE);
          
          final LinearLayout layout = (LinearLayout) TopTenActivity_fanapp_main.this.findViewById((Top10Session
              .getDevice_layout() == 0) ? R.id.tag_deals_layout_phone : R.id.tag_deals_layout);
          // Removes every child after index 0, keeping the Loading placeholder, so a re-render
          // from onResume replaces the previous items instead of adding a second set.
          layout.removeViews(1, layout.getChildCount() - 1);

          for (final Deal o : Top10Session.getTag_deals()) {
            
            final View v = renderAppItem(o, layout);
            v.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(final View v) {
                // The deal is looked up again by id at tap time, so the click uses the deal
                // currently in Top10Session; a missing deal shows an alert and an empty deal opens
                // the suggest-an-app email instead of details.
                final String deal_id = o.getDeal_id();
                Deal deal = Top10Session.get_tag_deal_by_id(deal_id);
                
                if (deal != null) {
                  if (deal.isEmptyDeal()) {
                    sendSuggestAnAppEmail();
                  } else {
                    // Phones show the deal in a dialog; other layouts open the DealItem activity
                    // with the same type and id extras.
                    if (Top10Session.getDevice_layout() == 0) {
                      DealItemDialog.showDialog(activity, "tag", deal_id);
                    } else {
                      final Intent intent = new Intent(v.getContext(), DealItem.class);
                      intent.putExtra("type", "tag");
                      intent.putExtra("deal_id", deal_id);
                      startActivity(intent);
                    }
                    
                    AnalyticsLogger.otherEvents("tap_to_view_top_10_app_" + deal.getPkg_name(), deal.getPkg_name());
                  }
                } else {
                  AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "Could not get the details. Try again in few moments.", "Close", false);
                }
              }
            });

            v.setVisibility(View.GONE);
            layout.addView(v);
          }
          
          endContentRowLoading(CONTENT_ROWS.DEAL_APPS);
        }

        // A plain if rather than else-if, but arg1 holds a single ordinal, so at most one branch
        // in this handler runs per message.
        if (TagDealType.RELATED_APPS.ordinal() == msg.arg1) {
          setRowVisibility(CONTENT_ROWS.RELATED_APPS.ordinal(), View.VISIBLE);

          final LinearLayout layout = (LinearLayout) TopTenActivity_fanapp_main.this.findViewById((Top10Session
              .getDevice_layout() == 0) ? R.id.tag_deals_related_layout_phone : R.id.tag_deals_related_layout);
          layout.removeViews(1, layout.getChildCount() - 1);

          for (final Deal o : Top10Session.getRelated_deals()) {
            final View v = renderAppItem(o, layout);

            v.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(final View v) {
                final String deal_id = o.getDeal_id();
                // Related deals use their own lookup and, unlike the apps row, have no empty-deal
                // case, so every found deal opens its details.
                Deal deal = Top10Session.get_tag_deal_related_by_id(deal_id);
                
                if (deal != null) {
                  if (Top10Session.getDevice_layout() == 0) {
                    DealItemDialog.showDialog(activity, "tag", deal_id);
                  } else {
                    final Intent intent = new Intent(v.getContext(), DealItem.class);
                    intent.putExtra("type", "tag");
                    intent.putExtra("deal_id", deal_id);
                    startActivity(intent);
                  }
                  
                  AnalyticsLogger.otherEvents("tap_to_view_cross_sell_app_" + deal.getPkg_name(), deal.getPkg_name());
                } else {
                  AppAlertDialog.showAlertDialog(activity, "Uh-Oh", "Could not get the details. Try again in few moments.", "Close", false);
                }
              }
            });

            v.setVisibility(View.GONE);
            layout.addView(v);
          }
          
          endContentRowLoading(CONTENT_ROWS.RELATED_APPS);
        }
      }
    };
    return handler;
  }
  
  /**
   * Builds a 150 x 100 tile with 10 px side margins: the deal's primary thumbnail fills it and,
   * for a package already on the device, a checkmark sits at the top-left corner; the caller
   * attaches the click listener and adds the tile.
   */
  private View renderAppItem(final Deal o, final LinearLayout layout) {
    AbsoluteLayout absLayout = new AbsoluteLayout(layout.getContext());

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 100);
    params.leftMargin = 10;
    params.rightMargin = 10;
    absLayout.setLayoutParams(params);
    
    final ImageView image = new ImageView(absLayout.getContext());
    final String image_url = o.getPrimaryThumbnailUrl();
    image.setTag(image_url);
    image.setBackgroundResource(R.color.black);
    imageLoader.DisplayImage(image_url, activity, image);

    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    image.setLayoutParams(params1);
    image.setScaleType(ScaleType.FIT_CENTER);
    absLayout.addView(image);
    
    // Mark apps that are already installed with a checkmark
    if (ServerHelper.isInstalledPackage(o.getPkg_name(), activity)) {
      // The phone layout uses its own checkmark drawable; AbsoluteLayout with position 0, 0 places
      // it over the thumbnail.
      int checkmarkId = (Top10Session.getDevice_layout() == 0) ? R.drawable.checkmark_phone : R.drawable.checkmark;
      ImageView check_image = new ImageView(absLayout.getContext());
      check_image.setImageResource(checkmarkId);
      
      AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
      check_image.setLayoutParams(absParams);
      absLayout.addView(check_image);
    }
    
    return absLayout;
  }
  
  /**
   * Items without a thumbnail become a 150 x 117 black tile with the title in white; items with
   * one become a 150 x 100 image loaded through imageLoader. Either view gets the listener and is
   * added GONE, waiting for endContentRowLoading.
   */
  private void renderRSSItem(final LinearLayout layout, final Item o, final OnClickListener listener) {
    View v;
    
    if(StringUtil.isEmpty(o.getThumb_url())) {
      final LinearLayout item_layout = new LinearLayout(layout.getContext());
      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 117);
      params.leftMargin = 10;
      params.rightMargin = 10;
      item_layout.setLayoutParams(params);
      item_layout.setBackgroundResource(R.color.black);
      item_layout.setOrientation(LinearLayout.VERTICAL);
      
      TextView title = new TextView(item_layout.getContext());
      LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params1.width = 150;
      
      title.setLayoutParams(params1);
      
      title.setText(o.getTitle());
      title.setTextColor(Color.WHITE);
      title.setTextSize(10);
      title.setWidth(70);
      title.setBackgroundResource(R.color.black);
      title.setPadding(5, 2, 5, 2);
      
      item_layout.addView(title);
      
      v = item_layout;
    } else {
      final ImageView image = new ImageView(layout.getContext());
      final String image_url = o.getThumb_url();
      image.setTag(image_url);
      image.setBackgroundResource(R.color.black);
      imageLoader.DisplayImage(image_url, activity, image);
      
      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 100);
      params.leftMargin = 10;
      params.rightMargin = 10;
      image.setLayoutParams(params);
      image.setScaleType(ScaleType.FIT_CENTER);
      
      v = image;
    }
    
    v.setOnClickListener(listener);
    
    v.setVisibility(View.GONE);
    layout.addView(v);
  }
  
  /**
   * An id of -1 skips that part, which is how tablet rows with no separate body layout only toggle
   * their container.
   */
  private void setVisibility(final int headerViewId, final int bodyViewId, final int visibility) {
    if(headerViewId > -1) {
      final View v1 = findViewById(headerViewId);
      v1.setVisibility(visibility);
    }
    
    if(bodyViewId > -1) {
      final View v2 = findViewById(bodyViewId);
      v2.setVisibility(visibility);
    }
  }
  
  /**
   * Maps a row ordinal to its body layout id on the phone layout; every row returns -1 on the
   * tablet layout, and any ordinal not listed also gives -1.
   */
  private int getRowBodyLayoutId(int ordinal) {
    return (ordinal == CONTENT_ROWS.YOUTUBE.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.youtube_body_layout_phone : -1) 
      : ((ordinal == CONTENT_ROWS.TWITTER.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.twitter_body_layout_phone : -1) 
      : ((ordinal == CONTENT_ROWS.DEAL_EMBED.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.embed_content_body_layout_phone : -1) 
      : ((ordinal == CONTENT_ROWS.DEAL_APPS.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.tag_deals_body_layout_phone : -1) 
      : ((ordinal == CONTENT_ROWS.RELATED_APPS.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.tag_deals_related_body_layout_phone : -1) 
      : ((ordinal == CONTENT_ROWS.PHOTOBUCKET.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.photobucket_body_layout_phone : -1) 
      : ((ordinal == CONTENT_ROWS.GOOGLE_NEWS.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.google_news_body_layout_phone : -1) 
      : ((ordinal == CONTENT_ROWS.BLOG_RSS.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.blog_body_layout_phone : -1)
      : ((ordinal == CONTENT_ROWS.FLICKR.ordinal()) ? ((Top10Session.getDevice_layout() == 0) ? R.id.flickr_body_layout_phone : -1)
      : -1))))))));
  }
  
  /**
   * On phones the header layout and the body are toggled; on tablets the row's single container
   * is; an unknown ordinal changes nothing.
   */
  private void setRowVisibility(int ordinal, final int visibility) {
    if(ordinal == CONTENT_ROWS.YOUTUBE.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.youtube_header_layout_phone : R.id.youtube_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.TWITTER.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.twitter_header_layout_phone : R.id.twitter_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.DEAL_EMBED.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.embed_content_header_layout_phone : R.id.embed_content_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.DEAL_APPS.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.tag_deals_header_layout_phone : R.id.tag_deals_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.RELATED_APPS.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.tag_deals_related_header_layout_phone : R.id.tag_deals_related_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.PHOTOBUCKET.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.photobucket_header_layout_phone : R.id.photobucket_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.GOOGLE_NEWS.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.google_news_header_layout_phone : R.id.google_news_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.BLOG_RSS.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.blog_header_layout_phone : R.id.blog_container, getRowBodyLayoutId(ordinal), visibility);
    } else if(ordinal == CONTENT_ROWS.FLICKR.ordinal()) {
      setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.flickr_header_layout_phone : R.id.flickr_container, getRowBodyLayoutId(ordinal), visibility);
    }
    
    // Asking the parent of topTenLayout to lay out again lets a row switched to or from GONE
    // resize the screen.
    if (topTenLayout.getParent() != null) {
      topTenLayout.getParent().requestLayout();
    }
  }

  /**
   * Reuses the WebView at this index when one exists, otherwise creates a 670 x 420 page with 20
   * px side and 10 px top margins and appends it; WebListHandler calls this with ascending indexes
   * from 0, so webViews.get(i) stays aligned with item i.
   */
  private WebView addWebView(int position) {
    WebView webView;

    if (webViews.size() > position) {
      webView = webViews.get(position);
    } else {
      final LinearLayout layout = (LinearLayout) this.findViewById(R.id.web_list_layout);
      webView = new WebView(layout.getContext());

      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WEBVIEW_WIDTH, WEBVIEW_HEIGHT);
      params.leftMargin = WEBVIEW_X_MARGIN;
      params.rightMargin = WEBVIEW_X_MARGIN;
      params.topMargin = 10;
      webView.setLayoutParams(params);
      webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

      // File access is enabled so pages written by loadContentsFromFile can be loaded through a
      // file URL.
      webView.getSettings().setAllowFileAccess(true);
      layout.addView(webView);
      webViews.add(webView);
    }
    return webView;
  }

  /**
   * Writes the HTML into a file in the image cache directory, unless the file exists and overwrite
   * is false, then loads that file with JavaScript and plugins on; IO failures are printed and
   * nothing is loaded.
   */
  private void loadContentsFromFile(WebView view, String html, String filename, boolean overwrite) {
    try {
      File f = new File(ImageLoaderHelper.getCacheDir(), filename);

      if (overwrite || !f.exists()) {
        OutputStream os = new FileOutputStream(f);
        os.write(html.getBytes());
        os.close();
      }

      view.getSettings().setJavaScriptEnabled(true);
      view.getSettings().setPluginsEnabled(true);
      view.loadUrl("file://" + f.getPath());

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The blank page is never loaded; the view is only set INVISIBLE, which is the mark scrollToItem
   * uses to find pages that still need content. Any other HTML is loaded with a null base URL as
   * UTF-8 and the view made VISIBLE.
   */
  private void loadContentsFromData(WebView view, String html, String mimeType) {
    try {
      if (html == BLANK_HTML) {
        view.setVisibility(View.INVISIBLE);
      } else {
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setPluginsEnabled(true);
        view.loadDataWithBaseURL(null, html, mimeType, "utf-8", null);
        view.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Picks a renderer by item type, falling back to the blog renderer for unknown types, and logs
   * an analytics view only for the current page; YouTube views log the channel URL, others log the
   * type.
   */
  private final void showItem(WebView webView, Item item, int position) {
    String analyticsDetail;
    
    if (item.getType() == "youtube") {
      showYouTubeItem(webView, item, position);
    } else if (item.getType() == "twitter") {
      showTwitterItem(webView, item, position);
    } else if (item.getType() == "photobucket") {
      showPhotoBucketItem(webView, item, position);
    } else if (item.getType() == "googlenews") {
      showGoogleNewsItem(webView, item, position);
    } else if (item.getType() == "yahoonews") {
      showYahooNewsItem(webView, item, position);
    } else if (item.getType() == "embed") {
      showEmbedContentItem(webView, item, position);
    } else if (item.getType() == "blogrss") {
      showBlogRSSItem(webView, item, position);
    } else if(item.getType() == "flickr") {
      showPhotoRSSItem(webView, item, position); 
    } else {
      showBlogRSSItem(webView, item, position);
    }
    
    if(position == scrollItem) {
      if (item.getType() == "youtube") {
        analyticsDetail = Top10Session.getYoutube_url();
      } else {
        analyticsDetail = item.getType();
      }
      AnalyticsLogger.otherEvents("tap_to_view_content_item_" + item.getType(), analyticsDetail);
    }
  }
  
  /**
   * Takes the text after the first marker found, in the order ?v=, /videos/, /v/, /vi/, /uploads/,
   * cuts it at the first & or, failing that, ? or /, then appends a rel=0 parameter. For example
   * watch?v=abc123&feature=x gives abc123?rel=0; with no marker the result is null.
   */
  private String parseVideoId(String urlLink) {
    String videoId = null;
    
    if (urlLink.indexOf("?v=") > -1) {
      videoId = urlLink.substring(urlLink.indexOf("?v=") + 3);
    } else if (urlLink.indexOf("/videos/") > -1) {
      videoId = urlLink.substring(urlLink.indexOf("/videos/") + 8);
    } else if (urlLink.indexOf("/v/") > -1) {
      videoId = urlLink.substring(urlLink.indexOf("/v/") + 3);
    } else if (urlLink.indexOf("/vi/") > -1) {
      videoId = urlLink.substring(urlLink.indexOf("/vi/") + 4);
    } else if (urlLink.indexOf("/uploads/") > -1) {
      videoId = urlLink.substring(urlLink.indexOf("/uploads/") + 9);
    }
    
    // Only one delimiter is cut, and & takes precedence, so abc?x&y becomes abc?x and then gets
    // &rel=0 because a ? remains.
    if (videoId != null && videoId.indexOf("&") > -1) {
      videoId = videoId.substring(0, videoId.indexOf("&"));
    } else if (videoId != null && videoId.indexOf("?") > -1) {
      videoId = videoId.substring(0, videoId.indexOf("?"));
    } else if (videoId != null && videoId.indexOf("/") > -1) {
      videoId = videoId.substring(0, videoId.indexOf("/"));
    }
    
    if(!StringUtil.isEmpty(videoId)) {
      if(videoId.indexOf('?') > -1) {
        videoId = videoId + "&rel=0";
      } else {
        videoId = videoId + "?rel=0";
      }
    }
    return videoId;
  }
  
  /**
   * Only the current page gets the embedded player; up to two pages on each side show the still
   * thumbnail, and anything farther is blank and hidden.
   */
  private void showYouTubeItem(WebView view, Item item, int position) {
    final String videoId = parseVideoId(item.getLink());
    
    String html;
    if (position == scrollItem) {
      html = "<html><body style=\"margin: 0px; background-color: #000000;\"><iframe class=\"youtube-player\" type=\"text/html\" width=\"100%\" height=\"100%\" " +
      "src=\"http://www.youtube.com/embed/" + videoId + "\" frameborder=\"0\"></iframe></body></html>";
    } else if(position >= scrollItem - SCROLL_PRELOAD_DELTA && position <= scrollItem + SCROLL_PRELOAD_DELTA) {
      html = "<html><body style=\"margin: 0px; background-color: #000000;\"><img src=\"" + item.getThumb_url() + "\" style=\"width: 100%; height: 95%;\"/></body></html>";
    } else {
      html = BLANK_WHITE_HTML;
    }
    
    loadContentsFromData(view, html, "text/html");
  }

  /**
   * Pages in the five-page window load a black page that pulls in an external tweet-embedding
   * script and links to the tweet; others are blank.
   */
  private void showTwitterItem(WebView view, Item item, int position) {
    String html;
    
    if (position >= scrollItem - SCROLL_PRELOAD_DELTA && position <= scrollItem + SCROLL_PRELOAD_DELTA) {
      html = "<html><body style=\"margin: 0px; margin-left: 6px; background-color: #000000;\"><head><script language=\"javascript\" src=\"http://embedtweet.com/javascripts/embed_v2.js\"></script></head>"
          + "<a href='" + item.getLink() + "'>" + item.getLink() + "</a></body></html>";
    } else {
      html = BLANK_HTML;
    }

    loadContentsFromData(view, html, "text/html");
  }

  /**
   * Photo pages use the wider seven-page window; the page keeps the image hidden until it loads,
   * then scales it to fit the div and centers it vertically.
   */
  private void showPhotoBucketItem(WebView view, Item item, int position) {
    String html;
    if (position >= scrollItem - SCROLL_PRELOAD_DELTA - SCROLL_PRELOAD_DELTA_ONE && position <= scrollItem + SCROLL_PRELOAD_DELTA + SCROLL_PRELOAD_DELTA_ONE) {
      // The script keeps the aspect ratio: in a 670 x 420 div a 1000 x 500 image becomes 670 wide
      // and 500 * 670 / 1000 = 335 high, and its top margin is floor((420 - 335) / 2) = 42 px.
      html = "<html><body style=\"margin: 0px; background-color: #000000;\"><script type=\"text/javascript\">\n" + 
      "function scaleImg() {\n" + 
      "  var imgDiv=document.getElementById('imgDiv');" +
      "  var w=imgDiv.offsetWidth;\n" + 
      "  var h=imgDiv.offsetHeight;\n" + 
      "  var img=document.getElementById('imgView');" +
      "  if(img.width > w || img.height > h) {\n" + 
      "    if(img.width > img.height) {\n" + 
      "      img.height = parseInt(img.height * w/img.width);\n" + 
      "      img.width = w;\n" + 
      "      if(img.height > h) {" +
      "        img.width = parseInt(img.width * h/img.height);" +
      "        img.height = h;" +
      "      }\n" + 
      "    }\n" + 
      "    else {\n" + 
      "      img.width = parseInt(img.width * h/img.height);\n" + 
      "      img.height = h;\n" + 
      "      if(img.width > w) {" +
      "        img.height = parseInt(img.height * w/img.width);" +
      "        img.width = w;" +
      "      }\n" + 
      "    }\n" + 
      "  }\n" + 
      "  document.getElementById('loadTxt').style.display = 'none';" + 
      "  img.style.marginTop = \"\" + Math.floor((h-img.height)/2) + \"px\";\n" + 
      "  img.style.visibility = \"visible\";\n" + 
      "};\n" + 
      "</script>" + 
      "<div id='loadTxt' style='color: #ffffff; font-size: 14pt;'>Loading...</div>" +
      "<div id='imgDiv' style=\"text-align: center; vertical-align: middle; width: 100%; height: 100%; overflow: hidden;\">" + 
      "<center><img id=\"imgView\" src=\"" + item.getLink() + "\" style=\"display: block; visibility: hidden;\" onload=\"scaleImg();\" /></center></div></body></html>";
    } else {
      // This literal is identical to BLANK_HTML and so is the same interned string, which makes
      // loadContentsFromData hide the view instead of loading it.
      html = "<html><body style=\"margin: 0px; background-color: #FFFFFF;\"></body></html>";
    }
    
    loadContentsFromData(view, html, "text/html");
  }

  /**
   * Shows the item description with a link to the original article; pages outside the five-page
   * window are blank.
   */
  private void showGoogleNewsItem(WebView view, Item item, int position) {
    String html;
    if (position >= scrollItem - SCROLL_PRELOAD_DELTA && position <= scrollItem + SCROLL_PRELOAD_DELTA) {
      html = "<html><body style=\"margin: 0px; background-color: #FFFFFF;\"><table width=\"\"><tr><td>" + item.getDescription() + "<center><p>" + 
        "<b><a target=\"new\" href=\"" + item.getLink() + "\">Open original article in browser</a></b><br/><br/></p></center></td></tr></table></body></html>";
    } else {
      html = BLANK_HTML;
    }
    
    loadContentsFromData(view, html, "text/html");
  }

  /**
   * Frames the item's link full-size inside the page.
   */
  private void showYahooNewsItem(WebView view, Item item, int position) {
    String html;
    if (position >= scrollItem - SCROLL_PRELOAD_DELTA && position <= scrollItem + SCROLL_PRELOAD_DELTA) {
      html = "<html><body style=\"margin: 0px; background-color: #000000;\"><iframe type=\"text/html\" width=\"100%\" height=\"100%\" " + "src=\""
          + item.getLink() + "\" frameborder=\"0\"></iframe></body></html>";
    } else {
      html = BLANK_HTML;
    }
    loadContentsFromData(view, html, "text/html");
  }

  /**
   * For the current page an embed link that already starts with html tags is used as the whole
   * document, otherwise it is wrapped in a black body; neighbours show the thumbnail and distant
   * pages are blank.
   */
  private void showEmbedContentItem(WebView view, Item item, int position) {
    String html;
    if (position == scrollItem) {
      if (item.getLink() != null && item.getLink().trim().startsWith("<html>")) {
        html = item.getLink();
      } else {
        html = "<html><body style=\"width: 100%; height: 95%; margin: 0px; background-color: #000000;\">" + item.getLink() + "</body></html>";
      }
    } else if(position >= scrollItem - SCROLL_PRELOAD_DELTA && position <= scrollItem + SCROLL_PRELOAD_DELTA) {
      html = "<html><body style=\"margin: 0px; background-color: #000000;\"><img src=\"" + item.getThumb_url() + "\" style=\"width: 100%; height: 95%;\"/></body></html>";
    } else {
      html = BLANK_HTML;
    }
    
    loadContentsFromData(view, html, "text/html");
  }

  /**
   * Unknown item types also come here from showItem, so any item with a description and link
   * renders as an article page.
   */
  private void showBlogRSSItem(WebView view, Item item, int position) {
    String html;
    if(position >= scrollItem - SCROLL_PRELOAD_DELTA && position <= scrollItem + SCROLL_PRELOAD_DELTA) {
      html = "<html><body style=\"width: 100%; height: 95%; margin: 0px; padding: 5px; background-color: #FFFFFF;\">"
          + item.getDescription() + "<center><p>"
          + "<b><a target=\"new\" href=\"" + item.getLink() + "\">Open original article in browser</a></b><br/><br/></p></center></td></tr></table></body></html>";
    } else {
      html = BLANK_HTML;
    }
  
    loadContentsFromData(view, html, "text/html");
  }

  /**
   * Flickr photos share the photo page and its seven-page window.
   */
  private void showPhotoRSSItem(WebView view, Item item, int position) {
    this.showPhotoBucketItem(view, item, position);
  }

  /**
   * Turns a fast horizontal fling into a one-page move through scrollToItem, clamped to the first
   * and last pages; returning true stops the touch listener from also snapping on release.
   */
  class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {
        // A leftward fling (start x minus end x over 5 px) advances to the next page; the mirror
        // case below goes back one.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          scrollToItem((scrollItem < webViews.size() - 1) ? scrollItem + 1 : webViews.size() - 1);
          return true;
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          scrollToItem((scrollItem > 0) ? scrollItem - 1 : 0);
          return true;
        }
      } catch (Exception e) {
        Log.e("Fling", "Error processing the Fling event: " + e.getMessage());
      }
      
      return false;
    }
  }

  /**
   * Pairs a shelf label with the layout that holds it.
   */
  public class Shelf {
    String shelfLabel = "";
    LinearLayout layout;

    public Shelf(String shelfLabel, LinearLayout layout) {
      this.shelfLabel = shelfLabel;
      this.layout = layout;
    }
  }

  /**
   * Attached only to the centered detail page; the showProgDialog thread polls pageLoaded, and
   * link taps inside the page open outside the app.
   */
  private class CustomWebClient extends WebViewClient {
    /**
     * Volatile because it is written on the WebView callback thread and read by the polling
     * thread.
     */
    public volatile boolean pageLoaded = false;

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      pageLoaded = true;
    }

    /**
     * Any non-null navigation is sent to an ACTION_VIEW intent and returning true stops the
     * WebView from loading it itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url != null) {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
      return false;
    }
  }

  /**
   * Parses the channel feed into Top10Session and, only when parsing yields a list, posts to
   * Youtubehandler so the row is built on that handler's thread.
   */
  private class YoutubeChannelListListener extends BaseResponseListener {
    @Override
    public void onComplete(String response) {
      Top10Session.setYoutube_channel_items(XMLUtil.extractYoutubeChannelData(response, session));
      if (Top10Session.getYoutube_channel_items() != null) {
        Youtubehandler.sendEmptyMessage(0);
      } else {
        XMLException(response);
      }
    }
  }

  /**
   * Same pattern for the Twitter feed: a null parse result is reported through XMLException and no
   * row is rendered.
   */
  private class TwitterFeedListener extends BaseResponseListener {
    @Override
    public void onComplete(String response) {
      Top10Session.setTwitter_feed_items(XMLUtil.extractTwitterFeedData(response, session));
      if (Top10Session.getTwitter_feed_items() != null) {
        Twitterhandler.sendEmptyMessage(0);
      } else {
        XMLException("");
      }
    }
  }

  /**
   * Parses with the photobucket item type so detail pages use the photo renderer.
   */
  private class PhotoBucketListener extends BaseResponseListener {
    @Override
    public void onComplete(String response) {
      Top10Session.setPhotobucket_channel_items(XMLUtil.extractPhotoBucketData(response, session, "photobucket"));
      if (Top10Session.getPhotobucket_channel_items() != null) {
        PhotoBuckethandler.sendEmptyMessage(0);
      } else {
        XMLException("");
      }
    }
  }

  /**
   * Items are tagged googlenews, which showItem maps to the news article renderer.
   */
  private class GoogleNewsListener extends BaseResponseListener {
    @Override
    public void onComplete(String response) {
      Top10Session.setGoogle_news_items(XMLUtil.extractRssNewsData(response, session, "googlenews"));
      if (Top10Session.getGoogle_news_items() != null) {
        GoogleNewshandler.sendEmptyMessage(0);
      } else {
        XMLException("");
      }
    }
  }

  /**
   * One listener class serves the blog and Flickr feeds; itemType selects which Top10Session list
   * is filled and which RSShandler branch runs.
   */
  private class RSSListener extends BaseResponseListener {
    private final String itemType; 
    
    public RSSListener(String itemType) {
      this.itemType = itemType;
    }
    
    /**
     * A null parse result is reported and still stored in the session list for its type, but no
     * message is posted; an unknown itemType is reported too.
     */
    @Override
    public void onComplete(String response) {
      
      final List<Item> items = XMLUtil.extractRssNewsData(response, session, itemType);
      if (items == null) {
        XMLException(response);
      }
      if("blogrss".equals(itemType)) {
        Top10Session.setBlog_items(items);
        
        if (items != null) {
          Message message = Message.obtain();
          // The tag is the String hashCode of the type name, and RSShandler compares against the
          // same expression, so the two sides must use identical names.
          message.arg1 = "blogrss".hashCode();
          RSShandler.sendMessage(message);
        }
      } else if("flickr".equals(itemType)) {
        Top10Session.setFlickr_items(items);
        
        if (items != null) {
          Message message = Message.obtain();
          message.arg1 = "flickr".hashCode();
          RSShandler.sendMessage(message);
        }
      } else {
        XMLException("");
      }
    }
  }
  
  /**
   * On screens larger than 800 x 480 the root layout is fixed at that size and centered, then the
   * welcome image is set and the welcome-screen sequence starts with the base class's
   * view-switcher handler.
   */
  private final Handler screenCenterHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      AbsoluteLayout layout = (AbsoluteLayout) TopTenActivity_fanapp_main.this.findViewById((Top10Session.getDevice_layout() == 0) ? R.id.top_ten_absolute_fanapp_phone : R.id.top_ten_fanapp);
      
      final DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // For a 1280 x 800 screen this gives margins of (1280 - 800) / 2 = 240 left and (800 - 480)
      // / 2 = 160 top; when only one side is larger the other margin stays 0.
      if (metrics.widthPixels > 800 || metrics.heightPixels > 480) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(800, 480);
        int leftMargin = 0;
        int topMargin = 0;
        if (metrics.widthPixels > 800)
          leftMargin = (metrics.widthPixels - 800) / 2;
        if (metrics.heightPixels > 480)
          topMargin = (metrics.heightPixels - 480) / 2;
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;

        layout.setLayoutParams(params);
      }

      layout.setVisibility(View.VISIBLE);
      topTenWelcome.setImageResource(R.drawable.welcome_fanapp1);
      welcomeScreenActivity = new ImgLoadActivity_fanapp();
      welcomeScreenActivity.startWelcomeScreens(activity, primaryViewSwitcherHandler, topTenWelcome);
    }
  };

  private final Handler RSShandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      // onDestroy clears activity: an answer that arrives after the screen is gone is dropped.
      if (activity == null) {
        return;
      }
      // Blog items are rendered with renderRSSItem into the blog row, and each click opens the
      // detail strip over the whole blog list.
      if (msg.arg1 == "blogrss".hashCode()) {
        setRowVisibility(CONTENT_ROWS.BLOG_RSS.ordinal(), View.VISIBLE);

        TextView header = (TextView) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.blog_header_phone : R.id.blog_header);
        header.setText("Blog Feed");
        
        final LinearLayout layout = (LinearLayout) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.blog_layout_phone : R.id.blog_layout);

        
        for(final Item o : Top10Session.getBlog_items()) {
          final OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
              Top10Session.setDetail_view_item(o);
              Top10Session.setDetail_view_items(Top10Session.getBlog_items());
              showDetailView();
            }
          };
          renderRSSItem(layout, o, listener);
        }      
        
        endContentRowLoading(CONTENT_ROWS.BLOG_RSS);
      } else if(msg.arg1 == "flickr".hashCode()) {
        // The Flickr branch toggles the same header and body ids that setRowVisibility uses for
        // FLICKR, but without the follow-up layout request.
        setVisibility((Top10Session.getDevice_layout() == 0) ? R.id.flickr_header_layout_phone : R.id.flickr_container, (Top10Session.getDevice_layout() == 0) ? R.id.flickr_body_layout_phone : -1, View.VISIBLE);
        
        final TextView header = (TextView) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.flickr_header_phone : R.id.flickr_header);
        header.setText("Flickr");
        
        final LinearLayout layout = (LinearLayout) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.flickr_layout_phone : R.id.flickr_layout);
        
        for(final Item o : Top10Session.getFlickr_items()) {
          final OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
              Top10Session.setDetail_view_item(o);
              Top10Session.setDetail_view_items(Top10Session.getFlickr_items());
              showDetailView();
            }
          };
          renderRSSItem(layout, o, listener);
        }
        
        endContentRowLoading(CONTENT_ROWS.FLICKR);
      }
    }
  };
  
  /**
   * Builds a 150 x 117 black tile per news item holding only its title; the click listener is on
   * the title text, not the tile.
   */
  private final Handler GoogleNewshandler = new Handler() {
    @Override public void handleMessage(final Message msg) {
      if (activity == null) {
        return;
      }
      setRowVisibility(CONTENT_ROWS.GOOGLE_NEWS.ordinal(), View.VISIBLE);

      TextView header = (TextView) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.google_news_header_phone : R.id.google_news_header);
      header.setText("Google News for " + Top10Session.getGoogle_news_channel_keyword());
      final LinearLayout layout = (LinearLayout) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.google_news_layout_phone : R.id.google_news_layout);

      // Each closure captures its own item, so a tap opens the detail strip on that item within
      // the full news list.
      for (final Item o : Top10Session.getGoogle_news_items()) {
        LinearLayout item_layout = new LinearLayout(layout.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 117);
        params.leftMargin = 10;
        params.rightMargin = 10;
        item_layout.setLayoutParams(params);
        item_layout.setBackgroundResource(R.color.black);
        item_layout.setOrientation(LinearLayout.VERTICAL);
        
        OnClickListener listener = new OnClickListener() {
          @Override
          public void onClick(final View v) {
            Top10Session.setDetail_view_item(o);
            Top10Session.setDetail_view_items(Top10Session.getGoogle_news_items());
            showDetailView();
          }
        };
        
        TextView title = new TextView(item_layout.getContext());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.width=150;
        
        title.setLayoutParams(params1);
        title.setLayoutParams(params1);
        
        title.setText(o.getTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(10);
        title.setWidth(70);
        title.setBackgroundResource(R.color.black);
        title.setPadding(5, 2, 5, 2);
        title.setOnClickListener(listener);
        
        item_layout.addView(title);
        
        item_layout.setVisibility(View.GONE);
        layout.addView(item_layout);
      }
      
      endContentRowLoading(CONTENT_ROWS.GOOGLE_NEWS);
    }
  };

  /**
   * One 150 x 100 thumbnail per photo item, added hidden; a tap opens the detail strip on that
   * photo within the full photo list.
   */
  private final Handler PhotoBuckethandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      if (activity == null) {
        return;
      }
      setRowVisibility(CONTENT_ROWS.PHOTOBUCKET.ordinal(), View.VISIBLE);
      
      TextView header = (TextView) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.photobucket_header_phone : R.id.photobucket_header);
      header.setText(Top10Session.getPhotobucket_keyword() + " on Photobucket");
      final LinearLayout layout = (LinearLayout) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.photobucket_layout_phone : R.id.photobucket_layout);

      for (final Item o : Top10Session.getPhotobucket_channel_items()) {
        ImageView image = new ImageView(layout.getContext());
        String image_url = o.getThumb_url();
        image.setTag(image_url);
        image.setBackgroundResource(R.color.black);
        imageLoader.DisplayImage(image_url, activity, image);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 100);
        params.leftMargin = 10;
        params.rightMargin = 10;
        image.setLayoutParams(params);
        
        image.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(final View v) {
            Top10Session.setDetail_view_item(o);
            Top10Session.setDetail_view_items(Top10Session.getPhotobucket_channel_items());
            showDetailView();
          }
        });

        image.setVisibility(View.GONE);
        layout.addView(image);
      }
      
      endContentRowLoading(CONTENT_ROWS.PHOTOBUCKET);
    }
  };
  
  /**
   * Each tweet becomes a 150 x 120 black tile with the title at 11 and the description at 9; both
   * text views share one listener that opens the detail strip on that tweet.
   */
  private final Handler Twitterhandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      if (activity == null) {
        return;
      }
      setRowVisibility(CONTENT_ROWS.TWITTER.ordinal(), View.VISIBLE);
      
      TextView header = (TextView) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.twitter_header_phone : R.id.twitter_header);
      header.setText(Top10Session.getTwitter_channel_keyword() + " on Twitter");
      final LinearLayout layout = (LinearLayout) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.twitter_layout_phone : R.id.twitter_layout);

      for (final Item o : Top10Session.getTwitter_feed_items()) {
        final LinearLayout item_layout = new LinearLayout(layout.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 120);
        params.leftMargin = 10;
        params.rightMargin = 10;
        item_layout.setLayoutParams(params);
        item_layout.setBackgroundResource(R.color.black);
        item_layout.setOrientation(LinearLayout.VERTICAL);
        
        final OnClickListener listener = new OnClickListener() {
          @Override
          public void onClick(final View v) {
            Top10Session.setDetail_view_item(o);
            Top10Session.setDetail_view_items(Top10Session.getTwitter_feed_items());
            showDetailView();
          }
        };
        
        final TextView title = new TextView(item_layout.getContext());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.width=150;
        title.setLayoutParams(params2);
        title.setLayoutParams(params2);
        
        title.setText(o.getTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(11);
        title.setWidth(70);
        title.setBackgroundResource(R.color.black);
        title.setPadding(5, 2, 5, 2);
        title.setOnClickListener(listener);
        
        item_layout.addView(title);
        
        final TextView description = new TextView(item_layout.getContext());
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.width=150;
        description.setLayoutParams(params3);
        
        description.setText(o.getDescription());
        description.setTextColor(Color.WHITE);
        description.setTextSize(9);
        description.setWidth(140);
        description.setPadding(5, 0, 5, 2);
        description.setOnClickListener(listener);
        
        item_layout.addView(description);
        
        item_layout.setVisibility(View.GONE);
        layout.addView(item_layout);
      }
      
      endContentRowLoading(CONTENT_ROWS.TWITTER);
    }
  };

  /**
   * The header comes from YouTubeHelper's title; a tap when isFlashAvailable returns false shows
   * the Flash dialog instead of opening the detail strip.
   */
  private final Handler Youtubehandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      if (activity == null) {
        return;
      }
      setRowVisibility(CONTENT_ROWS.YOUTUBE.ordinal(), View.VISIBLE);
      
      TextView header = (TextView) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.youtube_header_phone : R.id.youtube_header);
      final String listHeader = YouTubeHelper.getTitle();
      header.setText(listHeader + " Youtube Channel");
      final LinearLayout layout = (LinearLayout) findViewById((Top10Session.getDevice_layout() == 0) ? R.id.youtube_layout_phone : R.id.youtube_layout);

      for (final Item o : Top10Session.getYoutube_channel_items()) {
        final ImageView image = new ImageView(layout.getContext());
        final String image_url = o.getThumb_url();
        image.setTag(image_url);
        image.setBackgroundResource(R.color.black);
        imageLoader.DisplayImage(image_url, activity, image);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 100);
        params.leftMargin = 10;
        params.rightMargin = 10;
        image.setLayoutParams(params);

        image.setScaleType(ScaleType.FIT_CENTER);

        image.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(final View v) {
            if (!isFlashAvailable()) {
              createFlashDialog(activity);
            } else {
              Top10Session.setDetail_view_item(o);
              Top10Session.setDetail_view_items(Top10Session.getYoutube_channel_items());
              showDetailView();
            }
          }
        });

        image.setVisibility(View.GONE);
        layout.addView(image);
      }
      
      endContentRowLoading(CONTENT_ROWS.YOUTUBE);
    }
  };

  /**
   * Finds the tapped item's position by matching links, then makes sure there is one WebView per
   * item, attaches a fresh CustomWebClient to the centered one and renders every page, which
   * applies the preload window.
   */
  private final Handler WebListHandler = new Handler() {
    public void handleMessage(final Message msg) {
      final List<Item> items = Top10Session.getDetail_view_items();

      if (items != null) {
        // If no link matches, scrollItem stays -1, no page gets a tracking client and the waiting
        // thread runs until its 15 s limit.
        scrollItem = -1;

        //find the scroll position
        int i = 0;
        while (i < items.size()) {
          if (items.get(i).getLink().equals(Top10Session.getDetail_view_item().getLink())) {
            scrollItem = i;
            break;
          }

          i++;
        }

        //add a webview for each item
        for (i = 0; i < items.size(); i++) {
          final WebView webView = addWebView(i);

          if (i == scrollItem) {
            webClient = new CustomWebClient();
            webViews.get(scrollItem).setWebViewClient(webClient);
          }

          showItem(webView, items.get(i), i);
        }

        // Pages left over from a longer earlier list are collapsed so the strip ends at the last
        // current item.
        for (i = items.size(); i < webViews.size(); i++) {
          webViews.get(i).setVisibility(View.GONE);
        }
      }
    }
  };

  /**
   * On the first opening the strip is still INVISIBLE: scrollToItem is called with the current
   * index, so it only recenters, then after a 500 ms pause the dialog is dismissed and the strip
   * shown. For later page changes the strip is already visible and only the dialog is dismissed.
   */
  private final Handler LoaderHandler = new Handler() {
    public void handleMessage(final Message msg) {
      // onDestroy dismisses the dialog: a wait that ends after it has nothing to show.
      if (activity == null) {
        return;
      }
      LinearLayout layout = (LinearLayout) TopTenActivity_fanapp_main.this.findViewById(R.id.web_list_detail);

      if (layout.getVisibility() == View.INVISIBLE) {
        scrollToItem(scrollItem);

        // Sleeps on the handler's own thread, delaying the reveal by 500 ms after the smooth
        // scroll starts.
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        dismissProgDialog();
        layout.setVisibility(View.VISIBLE);
      } else {
        dismissProgDialog();
      }
    }
  };

  /**
   * Shared by the top strip and the round back button; the haptic tap comes first, then
   * backHandler decides between closing the strip and finishing.
   */
  View.OnClickListener backButtonListener = new OnClickListener() {
    @Override
    public void onClick(final View v) {
      v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      backHandler.sendEmptyMessage(0);
    }
  };

  // Called on the loader thread, which may outlive onDestroy and its cleared activity field.
  private long getYoutubeItemLoadWait() {
    // 2000 ms on wifi, 4000 ms otherwise.
    return (DeviceUtils.haveWifiConnection(TopTenActivity_fanapp_main.this)) ? 2000 : 4000;
  }

  /**
   * 100 ms on wifi, 2000 ms otherwise, for every non-YouTube page.
   */
  private long getDefaultItemLoadWait() {
    return (DeviceUtils.haveWifiConnection(TopTenActivity_fanapp_main.this)) ? 100 : 2000;
  }

  /**
   * When the detail strip is showing it is collapsed and every WebView loads an empty black page,
   * which replaces any playing video; otherwise the activity finishes.
   */
  private final Handler backHandler = new Handler() {
    public void handleMessage(final Message msg) {
      LinearLayout layout = (LinearLayout) TopTenActivity_fanapp_main.this.findViewById(R.id.web_list_detail);
      if (layout.getVisibility() == View.VISIBLE) {
        layout.setVisibility(View.GONE);
        
        // This page differs from BLANK_HTML, so loadContentsFromData loads it and leaves each view
        // VISIBLE rather than hiding it.
        String html = "<html><head></head><body style=\"margin: 0px; background-color: #000000;\"></body></html>";
        for(int i = 0; i<webViews.size(); i++) {
          WebView wView = webViews.get(i);
          loadContentsFromData(wView, html, "text/html");
        }
        
      } else {
        finish();
      }
    }
  };
}
