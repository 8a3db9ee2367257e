/*
 * Robolectric tests of the Top 10 screen: they write deals to the data folder, start
 * TopTenActivity_original, then tap its grid, related list, buttons and dialogs, and check the
 * dialogs shown, the intents started and the stored watch list. grid picks the phone or tablet
 * grid by device layout. tapDeal finds a deal's grid position through the session's tag deal list.
 * shown and deal search the dialogs Robolectric recorded, and next and chooser read the started
 * intents. offline and install change the shadow connectivity and package managers, which later
 * steps in the same test then see.
 */
package com.calrerel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Debug;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.calrerel.android.activities.About;
import com.calrerel.android.activities.DealItem;
import com.calrerel.android.activities.GridAdapter;
import com.calrerel.android.activities.RelatedAppsAdapter;
import com.calrerel.android.activities.TopTenActivity_original;
import com.calrerel.android.dialogs.DealItemDialog;
import com.calrerel.android.dialogs.SlowConnectionDialog;
import com.calrerel.android.models.Deal;
import com.calrerel.common.helpers.AppList;
import com.calrerel.common.helpers.MessageQueue;
import com.calrerel.common.util.ContentUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/** The TOPTEN screen's jobs, run on the phone layout unless a tablet is asked for. */
public class TopTenScreenTest extends AppTest {
	/**
	 * The alert text expected when a network action runs with no connection.
	 */
	private static final String OFFLINE = "To use this feature you must be connected to the internet.";
	/**
	 * Replaced by each call to start(), so tests that start twice always act on the latest screen.
	 */
	private ActivityController<TopTenActivity_original> c;
	private TopTenActivity_original a;

	/** Top 10 deals ts1, ts2 (price and try_url), ts3, related tsr (ids no other test opens, as fetched details stay in the session); starts the screen and waits for the grid. */
	private void start() throws Exception {
		// Deal files are written only when the deals folder is missing, so later starts reuse
		// them.
		if (!new File(data, "deals").exists()) {
			deal("ts1", "TS1", "com.one", "\"top10\"");
			deal("ts2", "TS2", "com.two", "\"top10\"");
			Path d2 = new File(data, "deals/ts2.json").toPath();
			// Inserts disp_price and try_url just before ts2's media key by text replacement,
			// which is what makes its button a Buy button.
			write("deals/ts2.json", new String(Files.readAllBytes(d2), "UTF-8").replace("\"media\"",
					"\"disp_price\": \"$1\", \"try_url\": \"http://try.example/?id=com.two\", \"media\""));
			deal("ts3", "TS3", "com.three", "\"top10\"");
			deal("tsr", "TSR", "com.rel", "\"related\"");
		}
		// Drops deal lists kept from an earlier start so this screen loads them again.
		clearDealLists();
		c = Robolectric.buildActivity(TopTenActivity_original.class).setup();
		a = c.get();
		// The grid gets its adapter only once the deals have loaded, so this wait marks a loaded
		// screen.
		waitFor(() -> grid().getAdapter() != null);
	}

	private GridView grid() {
		// Layout 0 is the phone layout, whose views carry the _phone ids.
		return (GridView) a.findViewById(Top10Session.getDevice_layout() == 0 ? R.id.top_ten_collection_phone : R.id.top_ten_collection);
	}

	private static void tap(AdapterView<?> v, int pos) {
		// Builds a fresh cell for pos and clicks it, so the screen's item click listener runs.
		v.performItemClick(v.getAdapter().getView(pos, null, v), pos, 0);
	}

	private void tapDeal(String id) {
		// Grid positions follow the session's tag deal list. A null id matches a deal with no id,
		// the suggest cell, and an id not found fails the test.
		List<Deal> deals = Top10Session.getTag_deals();
		for (int i = 0; i < deals.size(); i++) {
			if (Objects.equals(id, deals.get(i).deal_id)) {
				tap(grid(), i);
				return;
			}
		}
		fail(id);
	}

	/** The last shown dialog that holds view id, or null. */
	private static Dialog shown(int id) {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		// Searches from the end so that the most recently shown matching dialog wins.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).findViewById(id) != null) return all.get(i);
		}
		return null;
	}

	/** Waits for the deal dialog showing title. */
	private static Dialog deal(String title) throws Exception {
		// The dialog can show before its title is filled, so the wait requires it to be showing
		// and its title to equal title.
		waitFor(() -> shown(R.id.title_phone) != null && shown(R.id.title_phone).isShowing() && title.equals(text(shown(R.id.title_phone).findViewById(R.id.title_phone))));
		return shown(R.id.title_phone);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent inside the chooser started last. */
	private static Intent chooser(String title) {
		// Checks that the next started intent is a chooser with this title, then returns the
		// intent it wraps.
		Intent i = next();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals(title, i.getStringExtra(Intent.EXTRA_TITLE));
		return i.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static void offline() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// With neither mobile nor wifi network info, the app sees no connection.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	private static void install(String pkg) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// A launcher activity registered for pkg makes it count as installed and gives Open
		// something to start.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	private static void assertAlert() {
		// Reads the message of the newest alert dialog.
		assertEquals(OFFLINE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tapCellShowsDealOrSuggestEmail() throws Exception {
		start();
		tapDeal("ts1");
		deal("TS1");
		// The deal-less cell starts an email chooser to suggest an app instead of showing a
		// dialog.
		tapDeal(null);
		assertEquals("App suggestion for Top 10 Apps", chooser("Suggest an app...").getStringExtra(Intent.EXTRA_SUBJECT));
		// A 1400dp-wide screen gives layout 1, where tapping a deal starts the DealItem activity
		// instead of a dialog.
		RuntimeEnvironment.setQualifiers("w1400dp-h900dp-mdpi");
		start();
		assertEquals(1, Top10Session.getDevice_layout());
		tapDeal("ts1");
		Debug.startMethodTracing(); // the screen stops a trace it may not have started: Android logs that, Robolectric throws
		// The intent started by the tap is used to build that DealItem screen.
		DealItem item = Robolectric.buildActivity(DealItem.class, next()).setup().get();
		waitFor(() -> "TS1".equals(text(item.findViewById(R.id.title))));
	}

	@Test
	public void tapRelatedAppShowsItsDetails() throws Exception {
		start();
		// The related list's first cell is tsr.
		tap((AdapterView<?>) a.findViewById(R.id.related_collections_phone), 0);
		deal("TSR");
	}

	@Test
	public void dealDetailsOpenBuyInstallAndClose() throws Exception {
		// com.one is installed, so its button reads Open and starts the app.
		install("com.one");
		start();
		tapDeal("ts1");
		Dialog d = deal("TS1");
		assertEquals("Best app ts1", text(d.findViewById(R.id.description_phone)));
		assertEquals("Maker ts1", text(d.findViewById(R.id.publisher_phone)));
		assertEquals("Open", text(d.findViewById(R.id.install_phone)));
		// Open starts com.one's launcher activity and closes the dialog.
		d.findViewById(R.id.install_phone).performClick();
		assertEquals("com.one", next().getComponent().getPackageName());
		assertFalse(d.isShowing());
		tapDeal("ts2");
		// A progress dialog shows while ts2's details are fetched and is gone once the deal dialog
		// shows.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		d = deal("TS2");
		assertFalse(progress.isShowing());
		// A price is shown before Buy, and the button opens the deal's try_url.
		assertEquals("$1 Buy", text(d.findViewById(R.id.install_phone)));
		d.findViewById(R.id.install_phone).performClick();
		assertEquals("http://try.example/?id=com.two", next().getDataString());
		tapDeal("ts3");
		d = deal("TS3");
		// A deal without a price whose app is not installed shows Install, which opens the market
		// page for its package.
		assertEquals("Install", text(d.findViewById(R.id.install_phone)));
		d.findViewById(R.id.install_phone).performClick();
		assertEquals("http://market.android.com/details?id=com.three", next().getDataString());
		assertFalse(d.isShowing());
		// Buy and Install add their packages to the watch list; Open does not.
		assertEquals(new HashSet<>(Arrays.asList("com.two", "com.three")), AppList.getWatchList(a));
		// Offline, Install only shows the alert and leaves the dialog open.
		offline();
		tapDeal("ts3");
		d = deal("TS3");
		d.findViewById(R.id.install_phone).performClick();
		assertAlert();
		assertTrue(d.isShowing());
		// Both the back button and the top button close the dialog.
		d.findViewById(R.id.deal_back_phone).performClick();
		waitFor(() -> !shown(R.id.title_phone).isShowing());
		tapDeal("ts1");
		d = deal("TS1");
		d.findViewById(R.id.deal_top_phone).performClick();
		waitFor(() -> !shown(R.id.title_phone).isShowing());
		// a deal no longer listed: no dialog
		int count = ShadowDialog.getShownDialogs().size();
		DealItemDialog.showDialog(a, "tag", "gone");
		assertEquals(count, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aRecycledCellShowsTheCheckmarkOnlyForAnInstalledApp() throws Exception {
		install("com.one");
		start();
		List<Deal> deals = Arrays.asList(Top10Session.get_tag_deal_by_id("ts1"), Top10Session.get_tag_deal_by_id("ts3"), new Deal());
		// Both adapters are checked with the same three deals: installed ts1, not installed ts3,
		// and an empty Deal.
		for (BaseAdapter adapter : new BaseAdapter[] { new GridAdapter(a, deals), new RelatedAppsAdapter(a, new ArrayList<>(deals), 1) }) {
			View cell = adapter.getView(0, null, grid());
			View check = cell.findViewById(R.id.checkmark_phone);
			assertEquals(View.VISIBLE, check.getVisibility());
			// Each call gets the same cell back, and the checkmark shows only at position 0, so a
			// reused cell loses the mark of the installed app shown before it.
			for (int pos : new int[] { 1, 0, 2 }) {
				assertSame(cell, adapter.getView(pos, cell, grid()));
				assertEquals(pos == 0 ? View.VISIBLE : View.GONE, check.getVisibility());
			}
		}
	}

	@Test
	public void aboutShowsPublisherAppsAndLicense() throws Exception {
		// Writes content with a license url, but the first start still uses the default content,
		// so the license opens the default terms page.
		content("Rock", "orange", "\"tag_apps\": \"top10\", \"tag_related\": \"related\"");
		start(); // the default content, without a license url
		a.findViewById(R.id.about_phone).performClick();
		About about = Robolectric.buildActivity(About.class, next()).setup().get();
		about.findViewById(R.id.about_view_license_phone).performClick();
		assertEquals("http://www.calrerel.com/tos", shadowOf((WebView) about.findViewById(R.id.license_view_phone)).getLastLoadedUrl());
		// Waits until the served content holds a license url, so the next start uses it.
		waitFor(() -> ContentUtil.getMobileContent(a, ContentUtil.AppType.TOPTEN).license_url != null);
		start(); // the served content
		a.findViewById(R.id.about_phone).performClick();
		about = Robolectric.buildActivity(About.class, next()).setup().get();
		// Publisher Pub Co fills the about text and the market developer search, with its space
		// encoded as +.
		assertEquals("At Pub Co builds apps that we hope you enjoy.", text(about.findViewById(R.id.about_text_phone)));
		about.findViewById(R.id.about_see_all_apps_phone).performClick();
		assertEquals("http://market.android.com/developer?pub=Pub+Co", next().getDataString());
		WebView web = (WebView) about.findViewById(R.id.license_view_phone);
		about.findViewById(R.id.about_view_license_phone).performClick();
		assertEquals("http://pub.example/license", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		// Offline, See all apps only shows the alert.
		offline();
		about.findViewById(R.id.about_see_all_apps_phone).performClick();
		assertAlert();
		// Back finishes the About screen.
		about.onBackPressed();
		waitFor(about::isFinishing);
	}

	@Test
	public void feedbackOpensEmailChooser() throws Exception {
		start();
		a.findViewById(R.id.feedback_phone).performClick();
		Intent mail = chooser("Give Feedback...");
		// The feedback address and subject come from the app's content.
		assertArrayEquals(new String[] { "feedback@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback on Top 10 Apps", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareOpensShareChooser() throws Exception {
		start();
		a.findViewById(R.id.share_phone).performClick();
		Intent share = chooser("Tell your friends...");
		assertEquals("Top 10 Apps", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text is the app's tagline, a blank line, then its market link.
		assertEquals("Ten apps picked for you.\n\nhttp://market.android.com/details?id=com.calrerel.android", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backKeyAsksToTellFriendsThenFinishes() throws Exception {
		// Each round starts a new screen. Both buttons close the dialog and finish the screen, and
		// the first activity started is the share chooser, checked after the loop.
		for (int button : new int[] { R.id.share_later_button_phone, R.id.tell_friends_now_button_phone }) {
			start();
			a.onBackPressed();
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(button).performClick();
			assertFalse(d.isShowing());
			assertTrue(a.isFinishing());
		}
		chooser("Tell your friends...");
	}

	@Test
	public void resumeReportsInstalledAppOnceAndShowsMessages() throws Exception {
		// com.w is on the watch list and installed, so starting the screen reports it and empties
		// the list.
		Context app = RuntimeEnvironment.getApplication();
		AppList.addApp(app, "com.w");
		install("com.w");
		// Three queued messages, plus the rate dialog, give four dialogs shown in the order of
		// buttons.
		for (String m : new String[] { "TellFriends", "InstallApps", "SeeMoreApps" }) {
			MessageQueue.pushMessage(app, m);
		}
		start();
		assertTrue(AppList.getWatchList(app).isEmpty());
		int[] buttons = { R.id.tell_friends_now_button_phone, R.id.install_more_apps_button_phone, R.id.see_more_apps_button_phone, R.id.rate_app_button_phone };
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertEquals(buttons.length, dialogs.size());
		for (int i = 0; i < buttons.length; i++) {
			assertNotNull(dialogs.get(i).findViewById(buttons[i]));
		}
		shown(R.id.see_more_apps_button_phone).findViewById(R.id.see_more_apps_button_phone).performClick();
		assertEquals("http://market.android.com/developer?pub=Calrerel", next().getDataString());
		shown(R.id.rate_app_button_phone).findViewById(R.id.rate_app_button_phone).performClick();
		assertEquals("http://market.android.com/details?id=com.calrerel.android", next().getDataString());
		// Six ShowRateMessage entries before resume show no new dialog; afterwards the queue
		// yields exactly one ShowRateMessage, then null.
		for (int i = 0; i < 6; i++) {
			MessageQueue.pushMessage(app, "ShowRateMessage");
		}
		int count = ShadowDialog.getShownDialogs().size();
		c.pause().resume();
		assertEquals(count, ShadowDialog.getShownDialogs().size());
		assertEquals("ShowRateMessage", MessageQueue.pullMessage((Top10Session) app));
		assertNull(MessageQueue.pullMessage((Top10Session) app));
	}

	@Test
	public void noNetworkOrFailedFetchShowsNoConnection() throws Exception {
		offline();
		Robolectric.buildActivity(TopTenActivity_original.class).setup();
		// one dialog per missing list; each Close closes its own, the one underneath first
		List<Dialog> offline = ShadowDialog.getShownDialogs().stream().filter(x -> x.findViewById(R.id.close_button_phone) != null).collect(Collectors.toList());
		// Two dialogs, one for each list the offline screen could not load.
		assertEquals(2, offline.size());
		for (Dialog d : offline) {
			d.findViewById(R.id.close_button_phone).performClick();
			assertFalse(d.isShowing());
		}
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		System.setProperty("http.proxyPort", "1"); // nothing listens there: both list fetches fail
		Robolectric.buildActivity(TopTenActivity_original.class).setup();
		// one dialog per missing list, offline and then per failed fetch
		waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(x -> x.findViewById(R.id.close_button_phone) != null).count() == 4);
	}

	@Test
	public void slowConnectionReloadRefreshesData() throws Exception {
		start();
		Object adapter = grid().getAdapter();
		// Reload from the slow connection dialog gives the grid a new adapter, which the test
		// expects to hold ten cells.
		SlowConnectionDialog.showDialog(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.reload_app_button_phone).performClick();
		waitFor(() -> grid().getAdapter() != adapter);
		assertEquals(10, grid().getAdapter().getCount());
	}

	@Test
	public void getDealsListsInstalledApps() throws Exception {
		install("com.x");
		start();
		List<String> titles = new ArrayList<>();
		// getDeals lists installed apps by package name, including com.x and the app's own
		// package.
		for (Deal d : a.getDeals()) {
			titles.add(d.title);
		}
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("com.x", "com.calrerel.android")));
	}
}
