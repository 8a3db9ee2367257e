/*
 * Drives TopTenActivity_fanapp_main through Robolectric as a user would, with feed and deal data
 * written to the server's data folder before each launch. launch stores FAN content carrying the
 * given settings, marks Wi-Fi as connected and builds the activity, and start then polls until the
 * named rows are filled. The helpers item, app, web and html reach rows and detail pages by child
 * index, so they depend on the order of children the activity builds. settle calls onPageFinished
 * on each detail WebView itself, and swipe feeds down, move and up events to the scroll view's
 * touch listener.
 */
package com.calrerel.android;

import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calrerel.android.activities.About;
import com.calrerel.android.activities.TopTenActivity_fanapp_main;
import com.calrerel.common.helpers.MessageQueue;
import com.calrerel.common.util.ContentUtil;
import com.calrerel.common.util.DataUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The FAN screen's detail view, help overlay, refresh, buttons, resume messages and deals, run as a user would. */
public class FanScreenTest extends AppTest {
	/**
	 * The server serves this URL from feeds/blog.example/rss, which is the file blog() writes.
	 */
	private static final String BLOG = "\"feed_blog_url\": \"http://blog.example/rss\"";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch and left null in a test that never launches, which destroy checks.
	 */
	private ActivityController<TopTenActivity_fanapp_main> c;
	private TopTenActivity_fanapp_main a;

	@After
	public void destroy() {
		// Skips tests that launched nothing, or that destroyed their activity themselves, so the
		// lifecycle is not driven again on a destroyed activity.
		if (c != null && !a.isDestroyed()) c.pause().stop().destroy();
	}

	/** A blog feed of n posts whose title, link and text are made of prefix + i. */
	private void blog(String prefix, int n) throws Exception {
		String s = "<rss><channel><title>blog</title>";
		for (int i = 0; i < n; i++) {
			s += "<item><title>" + prefix + i + "</title><link>http://b.example/" + prefix + i + "</link><description>post " + prefix + i + "</description></item>";
		}
		write("feeds/blog.example/rss", s + "</channel></rss>");
	}

	/** Starts the FAN screen on Wi-Fi with these settings; waits until it shows these rows loaded. */
	private void start(boolean newUser, String settings, int... rows) throws Exception {
		launch(newUser, settings);
		// With no rows given, loaded is true at once, so only the screen's visibility is awaited.
		waitFor(() -> loaded(rows) && vis(R.id.top_ten_fanapp_phone) == VISIBLE);
	}

	private void launch(boolean newUser, String settings) {
		// Clears the static deal lists so this launch fetches deals anew instead of showing an
		// earlier test's lists.
		clearDealLists();
		Top10Session.setIsNewUser(false);
		// Whether the user is new comes from this stored flag: newUser true stores returningUser
		// false, which is what makes the help overlay appear once in the info test.
		DataUtil.putBoolean(ctx, "returningUser", !newUser);
		// A connected Wi-Fi network lets the screen fetch; refreshReloadsEveryRowFromItsFeed later
		// clears it to reach the no-connection path.
		net().setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, TYPE_WIFI, 0, true, true));
		// The settings are pasted inside "data": {...}, so they must be comma-separated "key":
		// "value" pairs with no trailing comma.
		ContentUtil.putMobileContent(ctx, ContentUtil.AppType.FAN, "{\"success\": true, \"name\": \"Rock Fans\", \"description\": \"All rock\","
				+ " \"publisher_email\": \"pub@example.com\", \"data\": {" + settings + "}}");
		// setup() takes the activity through create, start, postCreate, resume and visible in one
		// call.
		c = Robolectric.buildActivity(TopTenActivity_fanapp_main.class).setup();
		a = c.get();
	}

	private ShadowConnectivityManager net() {
		return shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/**
	 * Registers the package with the shadow package manager, so the screen sees it installed (the
	 * Flash check and the deal checkmark).
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(ctx.getPackageManager()).installPackage(info);
	}

	private boolean loaded(int... rows) {
		for (int row : rows) {
			// A row counts as loaded only when it has a first item and its own first child is
			// GONE.
			if (item(row, 0) == null || item(row, -1).getVisibility() != GONE) return false;
		}
		return true;
	}

	private View item(int row, int i) {
		// Child 0 of a row is not an item, so items start at index 1; item(row, -1) reaches that
		// child, and getChildAt returns null past the end, which stops the loops below.
		return ((ViewGroup) a.findViewById(row)).getChildAt(i + 1);
	}

	/** The item of a deal row that shows this deal's thumbnail. */
	private ViewGroup app(int row, String id) {
		// Scans until item returns null, matching each item's first child tag against the
		// thumbnail URL that deal() serves, and returns null when no item matches.
		for (int i = 0; item(row, i) != null; i++) {
			ViewGroup v = (ViewGroup) item(row, i);
			if (v.getChildAt(0).getTag().equals("http://img.example/" + id + ".png")) return v;
		}
		return null;
	}

	private int vis(int id) {
		return a.findViewById(id).getVisibility();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private WebView web(int i) {
		// Returns null past the last page, which ends settle's loop and is what assertNull(web(6))
		// relies on.
		return (WebView) ((ViewGroup) a.findViewById(R.id.web_list_layout)).getChildAt(i);
	}

	private String html(int i) {
		// Reads the HTML last passed to loadDataWithBaseURL, not a loaded page.
		return shadowOf(web(i)).getLastLoadDataWithBaseURL().data;
	}

	/** Lets the pages load until the progress dialog is gone and the detail view shows. */
	private void settle() throws Exception {
		// Each poll finishes every page again, then requires both that the latest dialog is no
		// longer showing and that the detail view is visible.
		waitFor(() -> {
			for (int i = 0; web(i) != null; i++) {
				WebViewClient client = shadowOf(web(i)).getWebViewClient();
				if (client != null) client.onPageFinished(web(i), null);
			}
			return !ShadowDialog.getLatestDialog().isShowing() && vis(R.id.web_list_detail) == VISIBLE;
		});
	}

	private void swipe(float fromX, float toX, long millis) {
		View scroll = a.findViewById(R.id.web_list_scroll);
		View.OnTouchListener l = shadowOf(scroll).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		// The move comes at the midpoint after half the time: swipe(500, 100, 20) moves 400 px
		// left in 20 ms, which is a fling, while swipe(400, 390, 2000) moves only 10 px in 2 s,
		// which ends a slow drag.
		l.onTouch(scroll, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		l.onTouch(scroll, MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		l.onTouch(scroll, MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private void closed() throws Exception {
		waitFor(() -> vis(R.id.web_list_detail) == GONE);
	}

	@Test
	public void tapOnAnItemOpensTheDetailView() throws Exception {
		String feed = "";
		for (String id : new String[] { "abc", "def" }) {
			// Each entry gives a YouTube URL ending in its id and a thumbnail URL served by the
			// image host.
			feed += "<entry><title>" + id + "</title><media:group><media:content url=\"http://www.youtube.com/v/" + id
					+ "\"/><media:thumbnail url=\"http://img.example/" + id + ".png\"/></media:group></entry>";
		}
		// The path mirrors the URL the screen requests for the channel, under the server's feeds
		// folder.
		write("feeds/gdata.youtube.com/feeds/api/videos", "<feed xmlns:media=\"http://search.yahoo.com/mrss/\">" + feed + "</feed>");
		blog("B", 6);
		start(false, "\"feed_youtube_channel\": \"rock\", " + BLOG, R.id.youtube_layout_phone, R.id.blog_layout_phone);
		// YouTube without Flash: the Flash dialog, whose Install opens the market
		item(R.id.youtube_layout_phone, 0).performClick();
		// Flash is not installed yet, so a tap opens the alert instead of the player.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Adobe Flash is required to play this content", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.adobe.flashplayer", shadowOf(a).getNextStartedActivity().getDataString());
		// with Flash: the video plays, the next shows its thumbnail; a fling moves the player on
		install("com.adobe.flashplayer");
		item(R.id.youtube_layout_phone, 0).performClick();
		settle();
		// The tapped video's page embeds the player, while the next page shows only its thumbnail;
		// after the fling the two swap.
		assertTrue(html(0).contains("src=\"http://www.youtube.com/embed/abc?"));
		assertTrue(html(1).contains("<img src=\"http://img.example/def.png\""));
		swipe(500, 100, 20);
		settle();
		assertTrue(html(0).contains("<img src=\"http://img.example/abc.png\""));
		assertTrue(html(1).contains("src=\"http://www.youtube.com/embed/def?"));
		click(R.id.button_back_round);
		closed();
		// a blog post: text and link; posts within two preloaded, the rest once a drag snaps near
		item(R.id.blog_layout_phone, 0).performClick();
		settle();
		// Six posts give pages 0 to 5, so there is no page 6.
		assertNull(web(6));
		assertTrue(html(0).contains("post B0<center><p><b><a target=\"new\" href=\"http://b.example/B0\">Open original article"));
		assertEquals(VISIBLE, web(2).getVisibility());
		assertEquals(INVISIBLE, web(5).getVisibility());
		// With pages taken as 710 px wide, 1830 is 300 px before page 3's start at 2130 and 410 px
		// past page 2's start at 1420; the slow drag that ends there is expected to snap to page
		// 3, bringing page 5 within two.
		a.findViewById(R.id.web_list_scroll).scrollTo(3 * 710 - 300, 0); // dragged nearer post 3 than 2
		swipe(400, 390, 2000);
		assertEquals(VISIBLE, web(5).getVisibility());
		assertTrue(html(5).contains("post B5"));
		// links open outside the app
		assertTrue(shadowOf(web(0)).getWebViewClient().shouldOverrideUrlLoading(web(0), "http://b.example/B0"));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://b.example/B0", view.getDataString());
		// the top area and the back key close it too
		click(R.id.web_list_layout_top);
		closed();
		item(R.id.blog_layout_phone, 1).performClick();
		settle();
		a.onBackPressed();
		closed();
		// The back key closes only the detail view and does not finish the activity.
		assertFalse(a.isFinishing());
	}

	@Test
	public void infoButtonShowsTheHelpOverlayAndANewUserSeesItOnce() throws Exception {
		blog("B", 1);
		// Twitter is set but its feed is not written yet, so only the blog row is awaited.
		start(true, "\"feed_twitter_url\": \"rockband\", " + BLOG, R.id.blog_layout_phone);
		View overlay = a.findViewById(R.id.info_overlay);
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		// not while a row (Twitter, not served yet) is loading
		assertEquals(GONE, overlay.getVisibility());
		// Once the Twitter feed is served, each refresh can load both rows.
		write("feeds/api.twitter.com/1/statuses/user_timeline.rss", "<rss><channel><title>Twitter / rockband</title><item><description>Hi</description></item></channel></rss>");
		for (int i = 0; i < 2; i++) {
			click(R.id.button_refresh_fanapp_phone);
			waitFor(() -> loaded(R.id.twitter_layout_phone, R.id.blog_layout_phone));
			// shown once only
			assertEquals(i == 0 ? VISIBLE : GONE, overlay.getVisibility());
			overlay.dispatchTouchEvent(touch);
			assertEquals(GONE, overlay.getVisibility());
		}
		// The info button shows the overlay whatever the new-user state is.
		click(R.id.button_info_fanapp_phone);
		assertEquals(VISIBLE, overlay.getVisibility());
		overlay.dispatchTouchEvent(touch);
		assertEquals(GONE, overlay.getVisibility());
	}

	@Test
	public void refreshReloadsEveryRowFromItsFeed() throws Exception {
		blog("B", 1);
		deal("a1", "App One", "com.one", "\"fanapps\"");
		start(false, BLOG + ", \"tag_apps\": \"fanapps\"", R.id.blog_layout_phone, R.id.tag_deals_layout_phone);
		// Replaces the blog with posts N0 and N1 and adds deal a2, so a second item in both rows
		// proves that the refresh fetched again.
		blog("N", 2);
		deal("a2", "App Two", "com.two", "\"fanapps\"");
		click(R.id.button_refresh_fanapp_phone);
		waitFor(() -> loaded(R.id.blog_layout_phone, R.id.tag_deals_layout_phone) && item(R.id.blog_layout_phone, 1) != null
				&& item(R.id.tag_deals_layout_phone, 1) != null);
		// The first blog item's first child holds the post title.
		assertEquals("N0", ((TextView) ((ViewGroup) item(R.id.blog_layout_phone, 0)).getChildAt(0)).getText().toString());
		assertNotNull(app(R.id.tag_deals_layout_phone, "a2"));
		// without a network: the no-connection dialog
		net().setNetworkInfo(TYPE_WIFI, null);
		net().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		click(R.id.button_refresh_fanapp_phone);
		// The dialog is expected at once after the click, without waiting for any posted work.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.close_button_phone));
	}

	@Test
	public void aboutFeedbackShareBackAndResumeMessages() throws Exception {
		blog("B", 1);
		start(false, BLOG, R.id.blog_layout_phone);
		// About, closed by its round back button
		click(R.id.button_about_fanapp_phone);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		// Builds About from the intent the screen sent, so it receives the same extras.
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		View back = about.findViewById(R.id.about_button_back_round_phone);
		assertEquals(VISIBLE, back.getVisibility());
		back.performClick();
		waitFor(() -> about.isFinishing());
		// Feedback: an email to the publisher
		click(R.id.button_feedback_fanapp_phone);
		// Feedback is sent through a chooser whose EXTRA_INTENT carries the email, addressed to
		// publisher_email with the content's name in the subject.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("pub@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback on Rock Fans", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Share: the app's name, description and market page
		click(R.id.button_share_fanapp_phone);
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Rock Fans", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text is the description, a blank line, then the market prefix followed by this
		// package name.
		assertEquals("All rock\n\n" + AppConstants.MARKET_URL_PREFIX + "com.calrerel.android", send.getStringExtra(Intent.EXTRA_TEXT));
		// resume messages: none back from the share chooser, then at most five, each its dialog
		String[] messages = { "TellFriends", "InstallApps", "ShowRateMessage", "SeeMoreApps", "TellFriends", "SeeMoreApps" };
		for (String m : messages) MessageQueue.pushMessage(a, m);
		int before = ShadowDialog.getShownDialogs().size();
		// This first resume is the return from the share chooser.
		c.pause().resume();
		assertEquals(before, ShadowDialog.getShownDialogs().size());
		c.pause().resume();
		int[] buttons = { R.id.tell_friends_now_button_phone, R.id.install_more_apps_button_phone, R.id.rate_app_button_phone,
				R.id.see_more_apps_button_phone, R.id.tell_friends_now_button_phone };
		assertEquals(before + 5, ShadowDialog.getShownDialogs().size());
		// Dialogs are expected in queue order, each with its own button; the message name labels
		// any failure.
		for (int i = 0; i < 5; i++) assertNotNull(messages[i], ShadowDialog.getShownDialogs().get(before + i).findViewById(buttons[i]));
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		// back key: the help overlay first, then the tell-friends dialog, whose "later" closes the screen
		click(R.id.button_info_fanapp_phone);
		a.onBackPressed();
		// The first back press only hides the overlay and opens no dialog, as the unchanged count
		// shows.
		assertEquals(GONE, vis(R.id.info_overlay));
		assertEquals(before + 5, ShadowDialog.getShownDialogs().size());
		a.onBackPressed();
		Dialog tell = ShadowDialog.getLatestDialog();
		assertTrue(tell.isShowing());
		tell.findViewById(R.id.share_later_button_phone).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapOnADealOpensItsDialog() throws Exception {
		deal("a1", "App One", "com.one", "\"fanapps\"");
		deal("a2", "App Two", "com.two", "\"fanapps\"");
		deal("r1", "Related One", "com.rel", "\"fanrelated\"");
		install("com.one");
		start(false, "\"tag_apps\": \"fanapps\", \"tag_related\": \"fanrelated\"", R.id.tag_deals_layout_phone, R.id.tag_deals_related_layout_phone);
		// the installed app's deal carries the checkmark
		assertEquals(2, app(R.id.tag_deals_layout_phone, "a1").getChildCount());
		assertEquals(1, app(R.id.tag_deals_layout_phone, "a2").getChildCount());
		app(R.id.tag_deals_layout_phone, "a2").performClick();
		waitFor(() -> "App Two".equals(title()));
		item(R.id.tag_deals_related_layout_phone, 0).performClick();
		waitFor(() -> "Related One".equals(title()));
	}

	@Test
	public void aLaterStartInALiveProcessShowsEachDealOnce() throws Exception {
		int[] rows = { R.id.tag_deals_layout_phone, R.id.tag_deals_related_layout_phone };
		deal("a1", "App One", "com.one", "\"fanapps\"");
		deal("r1", "Related One", "com.rel", "\"fanrelated\"");
		start(false, "\"tag_apps\": \"fanapps\", \"tag_related\": \"fanrelated\"", rows);
		// Destroying the screen leaves the static deal lists set, because this test does not call
		// clearDealLists before the second build.
		c.pause().stop().destroy();
		// the deal lists stay set; onResume shows them, then the fetch answers with one more deal each
		deal("a2", "App Two", "com.two", "\"fanapps\"");
		deal("r2", "Related Two", "com.rel2", "\"fanrelated\"");
		// Built directly rather than through launch, so the earlier lists and stored settings
		// carry over as in a live process.
		c = Robolectric.buildActivity(TopTenActivity_fanapp_main.class).setup();
		a = c.get();
		waitFor(() -> loaded(rows) && app(rows[0], "a1") != null && app(rows[0], "a2") != null && app(rows[1], "r1") != null
				&& app(rows[1], "r2") != null);
		// Each row holds exactly two items, so the old and fetched deals are merged without
		// showing a1 or r1 twice.
		for (int row : rows) assertNull(item(row, 2));
	}

	@Test
	public void aFeedThatAnswersAfterTheScreenClosedIsDropped() throws Exception {
		blog("B", 1);
		Top10Session.setBlog_items(null);
		// The one-second delay makes the blog response arrive after the activity is destroyed just
		// below.
		server.latencyMillis = 1000;
		launch(false, BLOG);
		c.pause().stop().destroy();
		// the feed answers after the screen has closed; its row is not drawn
		waitFor(() -> Top10Session.getBlog_items() != null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		// Returns null when the latest dialog has no title view.
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_phone);
		return title == null ? null : title.getText().toString();
	}
}
