/*
 * Robolectric tests that drive the app's helpers directly on the running Top10Session: analytics
 * logging, JSON and XML feed parsing, the image loader's memory and disk caches, and the
 * preference, YouTube, member and Yahoo news helpers. Results are checked through return values,
 * log lines gathered with ShadowLog, and files under the data folder. Static state carries over
 * between tests, such as AnalyticsLogger.ran, Top10Session settings and the cache behind
 * getImageLoaderHelper. Tests that depend on that state reset it first, for example through
 * newLoader or by clearing the logs.
 */
package com.calrerel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrerel.android.activities.DealItem;
import com.calrerel.android.helpers.ImageLoaderHelper;
import com.calrerel.android.helpers.YouTubeHelper;
import com.calrerel.android.models.Deal;
import com.calrerel.android.models.IDBookcaseResponse;
import com.calrerel.android.models.Item;
import com.calrerel.android.models.Member;
import com.calrerel.android.tasks.YahooNewsTask;
import com.calrerel.android.util.HTMLUtil;
import com.calrerel.android.util.JSONUtil;
import com.calrerel.android.util.PrefrenceUtil;
import com.calrerel.android.util.XMLUtil;
import com.calrerel.common.AnalyticsLogger;
import com.calrerel.common.DeviceUtils;
import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.model.AppContentResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LibraryTest extends AppTest {
	/**
	 * The Robolectric application cast to the app's own type, which supplies the user, the
	 * bookcase response and the system services used below.
	 */
	private final Top10Session app = (Top10Session) RuntimeEnvironment.getApplication();

	/**
	 * Joins the message of every line logged under tag, one per line, so a test can search them
	 * all with contains; with no lines logged the result is the empty string, which the last
	 * analytics check relies on.
	 */
	private static String logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	@Test
	public void analyticsThrowsBeforeInitializeThenLogsEachCall() throws Exception {
		// Clears the static ran flag, which is shared with any earlier test in the same process,
		// before the calls below are checked ahead of initialize.
		AnalyticsLogger.ran = false;
		// A last known network location with latitude 1.5; sendRestLocationData must log it under
		// IDAnalytics and then attempt a request whose failure appears in the AsyncRestRequest
		// log.
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(1.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
		AnalyticsLogger.sendRestLocationData(app, app.get_user());
		assertTrue(logs("IDAnalytics").contains("location=" + loc));
		// The failure is only checked by waiting, so the request may finish after
		// sendRestLocationData has returned.
		waitFor(() -> logs("AsyncRestRequest").contains("Request to https://www.analytics.example/api/uloc failed"));
		// Every logging entry point, in the same order as events: events[i] is the key that
		// calls[i] must log.
		Runnable[] calls = { () -> AnalyticsLogger.onAppStarted(app, "C"), () -> AnalyticsLogger.onStartSession(app, "C"),
				() -> AnalyticsLogger.onStop(app, "C"), () -> AnalyticsLogger.onPause("C"), () -> AnalyticsLogger.onResume("C"),
				() -> AnalyticsLogger.logEvent("Act", "ev", "C"), () -> AnalyticsLogger.logShare("C"), () -> AnalyticsLogger.logFeedback("C"),
				() -> AnalyticsLogger.logAbout("C"), () -> AnalyticsLogger.logLicense("C"), () -> AnalyticsLogger.logShareFail("C"),
				() -> AnalyticsLogger.logAppInstalled("C"), () -> AnalyticsLogger.onError("C"), () -> AnalyticsLogger.otherEvents("other", "C") };
		String[] events = { "oncreate", "start_session", "end_session", "onpause", "onresume", "ev", "tap_to_tell_friends", "tap_to_give_feedback",
				"tap_to_view_about_page", "tap_to_view_license_agreement_from_about", "sharefail", "appinstalled", "error", "other" };
		// Each call must throw a RuntimeException with exactly this message; fail() is not
		// swallowed by the catch because it throws AssertionError, which is not a
		// RuntimeException.
		for (Runnable call : calls) {
			try {
				call.run();
				fail();
			} catch (RuntimeException e) {
				assertEquals("Analytics not initialized", e.getMessage());
			}
		}
		AnalyticsLogger.initialize(app, "app", "key");
		ShadowLog.clear();
		// calls[3] is onPause; without an ANDROID_ID set, its did value must equal whatever
		// DeviceUtils.getDeviceId returns.
		calls[3].run();
		assertTrue(logs("IDAnalytics").contains("did=" + DeviceUtils.getDeviceId(app)));
		// After ANDROID_ID is set and initialize runs again, every later line must carry
		// did=android-1.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		AnalyticsLogger.initialize(app, "app", "key");
		for (int i = 0; i < calls.length; i++) {
			ShadowLog.clear();
			calls[i].run();
			// Only logEvent (index 5) names its own activity, Act; every other call logs under the
			// app name given to initialize, and that name also ends the expected URL.
			String name = i == 5 ? "Act" : "app", line = logs("IDAnalytics");
			// Each call must both add a logEvent line under FlurryAgent and write an IDAnalytics
			// line holding its event key, the device id, the user id and the URL.
			assertTrue(logs("FlurryAgent").contains("logEvent " + name + " {"));
			for (String part : new String[] { events[i] + "=C", "did=android-1", "user_id=" + app.get_user().id,
					"URL=https://www.analytics.example/api/alog/app/" + name }) {
				assertTrue(line + " lacks " + part, line.contains(part));
			}
		}
		ShadowLog.clear();
		// With a null value, starting and stopping a session logs only these three FlurryAgent
		// lines and nothing under IDAnalytics.
		AnalyticsLogger.onStartSession(app, null);
		AnalyticsLogger.onStop(app, null);
		assertEquals("onStartSession key\nonPageView\nonEndSession", logs("FlurryAgent"));
		assertEquals("", logs("IDAnalytics"));
	}

	@Test
	public void dealItemShowsTheBookcaseShelfDeal() throws Exception {
		deal("L2", "Shelf Deal", "com.shelf", "");
		// Bookcase bc has two shelves: x lists L2x and s lists L2, so the screen must pick the
		// deal by both shelf label and deal id.
		assertTrue(JSONUtil.extractBookcases("{\"bookcases\": [{\"name\": \"bc\", \"shelves\": [{\"label\": \"x\", \"deals\": [{\"deal_id\": \"L2x\"}]},"
				+ " {\"label\": \"s\", \"deals\": [{\"deal_id\": \"L2\"}]}]}]}", app));
		IDBookcaseResponse stored = app.getBookcaseResponse();
		// Truncated JSON returns false and leaves the bookcase response stored by the previous
		// call in place.
		assertFalse(JSONUtil.extractBookcases("{\"bookcases\": [", app));
		assertSame(stored, app.getBookcaseResponse());
		// Layout 0 is the phone layout, whose title view is title_phone.
		Top10Session.setDevice_layout(0, 480);
		app.useTraceView = true; // DealItem stops a trace when it shows a deal; Robolectric throws if none runs
		Intent intent = new Intent(app, DealItem.class).putExtra("type", "shelf").putExtra("bookcase_name", "bc").putExtra("shelf_label", "s")
				.putExtra("deal_id", "L2");
		// The title is only filled once the deal has been loaded, so the test waits for it instead
		// of reading it at once.
		final TextView title = Robolectric.buildActivity(DealItem.class, intent).setup().get().findViewById(R.id.title_phone);
		waitFor(() -> "Shelf Deal".equals(title.getText().toString()));
		// a deal id that the shelf lacks: nothing to show, the screen finishes
		DealItem missing = Robolectric.buildActivity(DealItem.class, new Intent(intent).putExtra("deal_id", "L2y")).setup().destroy().get();
		assertTrue(missing.isFinishing());
	}

	@Test
	public void jsonHelpersOnGoodAndBadInput() {
		// Only the text with a space after the colon counts as valid, so the check depends on
		// exact spacing; null is rejected.
		assertTrue(JSONUtil.isValidResponse("{\"success\": true}"));
		assertFalse(JSONUtil.isValidResponse("{\"success\":true}"));
		assertFalse(JSONUtil.isValidResponse(null));
		// Three media entries: two marked primary, of which only the first has a thumbnail, and
		// one non-primary with thumbnail b.png.
		String d = "{\"deal_id\": \"j1\", \"media\": [{\"is_primary\": true, \"thumbnail\": {\"source_url\": \"a.png\"}}, {\"is_primary\": true},"
				+ " {\"is_primary\": false, \"thumbnail\": {\"source_url\": \"b.png\"}}]}";
		Deal deal = JSONUtil.extractDeal("{\"success\": true, \"deal\": " + d + "}", app);
		assertTrue(deal.isComplete());
		assertNull(JSONUtil.extractDeal("{\"success\": false, \"deal\": " + d + "}", app));
		assertNull(JSONUtil.extractDeal("{\"success\": true}", app));
		assertNull(JSONUtil.extractDeal("<html>", app));
		// santizeDeal returns the same object it receives, and null for null.
		assertSame(deal, JSONUtil.santizeDeal(deal));
		// The primary thumbnail gets .low.png appended, so a.png becomes a.png.low.png; the
		// secondary b.png is returned unchanged.
		assertEquals("a.png.low.png", deal.getPrimaryThumbnailMedia());
		assertEquals("b.png", deal.getSecondaryThumbnailMedia());
		// All three media entries are kept, including the primary one that has no thumbnail.
		assertEquals(3, deal.getMedia().size());
		assertNull(JSONUtil.santizeDeal(null));
		// Deals from every shelf under apps are merged into one list in shelf order: j1 from the
		// first shelf, then j2.
		List<Deal> list = JSONUtil.extractTagDealList("{\"success\": true, \"apps\": {\"shelves\": [{\"deals\": [" + d + "]}, {\"deals\": [{\"deal_id\": \"j2\"}]}]}}", app);
		assertEquals("j1 j2", list.get(0).deal_id + " " + list.get(1).deal_id);
		// A false success flag or unparsable JSON gives null, not an empty list.
		assertNull(JSONUtil.extractTagDealList("{\"success\": false}", app));
		assertNull(JSONUtil.extractTagDealList("{", app));
	}

	/**
	 * Flattens each item to title|thumb|description|link, one item per line, so a whole parse
	 * result can be compared as a single string.
	 */
	private static String str(List<Item> items) {
		return items.stream().map(i -> i.getTitle() + "|" + i.getThumb_url() + "|" + i.getDescription() + "|" + i.getLink()).collect(Collectors.joining("\n"));
	}

	@Test
	public void youtubeParserSkipsABadEntry() {
		// The template fills in a title and a media:content url; entry V2 between the two filled
		// entries has neither and must be skipped.
		String entry = "<entry><title>%s</title><content>c</content><media:group><media:content url=\"%s\"/><media:thumbnail url=\"t\"/></media:group></entry>";
		// Each video link gets rel=0&autoplay=1, joined with ? or, when the url already has a
		// query such as ?hd=1, with &.
		assertEquals("V1|t|c|http://y/v/1?rel=0&autoplay=1\nV3|t|c|http://y/v/3?hd=1&rel=0&autoplay=1", str(XMLUtil.extractYoutubeChannelData("<feed>"
				+ String.format(entry, "V1", "http://y/v/1") + "<entry><title>V2</title></entry>" + String.format(entry, "V3", "http://y/v/3?hd=1") + "</feed>", app)));
	}

	@Test
	public void rssParserByFeedTypeAndWithoutChannel() {
		// Item N has an escaped HTML description and two thumbnails, one of them nested in
		// media:content; item B has a plain img and a content:encoded body that mixes markup and
		// CDATA.
		String rss = "<rss><channel><item><title>N</title><link>l</link><description>&lt;table&gt;&lt;p class=\"j\"&gt;</description>"
				+ "<media:thumbnail url=\"out\"/><media:content url=\"m\"><media:thumbnail url=\"in\"/></media:content></item><item><title>B</title>"
				+ "<link>lb</link><description>d</description><img src=\"i\"/><content:encoded><p>post</p> <![CDATA[<i>x</i>]]></content:encoded></item></channel></rss>";
		String n = "N|in|<table><p class=\"j\">|";
		// For googlenews the nested thumbnail wins (in over out), and the table and p tags gain
		// inline max-width styles of 420px and 340px.
		assertEquals("N|in|<table style=\"max-width: 420px;\"><p style=\"max-width: 340px;\" class=\"j\">|l\nB|i|d|lb",
				str(XMLUtil.extractRssNewsData(rss, app, "googlenews")));
		// For flickr N's link becomes the media:content url m, and its description keeps no added
		// styles.
		assertEquals(n + "m\nB|i|d|lb", str(XMLUtil.extractRssNewsData(rss, app, "flickr")));
		// For blogrss, B's description becomes its content:encoded text, with the CDATA unwrapped.
		assertEquals(n + "l\nB|i|<p>post</p> <i>x</i>|lb", str(XMLUtil.extractRssNewsData(rss, app, "blogrss")));
		// Items outside a channel element are ignored, giving an empty list.
		assertEquals(0, XMLUtil.extractRssNewsData("<rss><item><title>N</title></item></rss>", app, "googlenews").size());
	}

	@Test
	public void twitterParserTakesTheThirdTitleWord() {
		// Every Twitter item gets this static thumb url.
		Top10Session.setTwitter_feed_thumb_url("thumb");
		// Of the three items, only the first (description trimmed to Hi, with a link) appears in
		// the expected result.
		String items = "<item><description> Hi </description><link>l</link></item><item></item><item><description>x</description></item></channel>";
		// The name is the third space-separated word of the channel title: Twitter / band gives
		// band.
		assertEquals("band|thumb|Hi|l", str(XMLUtil.extractTwitterFeedData("<rss><channel><title>Twitter / band</title>" + items + "</rss>", app)));
		// A two-word channel title gives no items at all.
		assertEquals(0, XMLUtil.extractTwitterFeedData("<rss><channel><title>Twitter band</title>" + items + "</rss>", app).size());
	}

	@Test
	public void photobucketParserTakesAtMost31Items() {
		// The title-only item Q is dropped; a kept item has an empty description and uses the
		// content url u as its link.
		String item = "<item><title>P</title><media:content url=\"u\"><media:thumbnail url=\"t\"/></media:content></item>";
		assertEquals("P|t||u", str(XMLUtil.extractPhotoBucketData("<rss><channel>" + item + "<item><title>Q</title></item>" + item + "</channel></rss>", app, "pb")));
		// A feed of 32 items yields 31.
		assertEquals(31, XMLUtil.extractPhotoBucketData("<rss><channel>" + String.join("", Collections.nCopies(32, item)) + "</channel></rss>", app, "pb").size());
	}

	private static boolean loaded(ImageView view) {
		// True when the view shows the test image, recognised by its top-left pixel value.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == 0xff3366cc;
	}

	/**
	 * Clears the cache through the current helper and then fetches the helper again, so each test
	 * begins without images held from earlier tests.
	 */
	private ImageLoaderHelper newLoader() {
		ImageLoaderHelper.getImageLoaderHelper(app, 500).clearCache();
		return ImageLoaderHelper.getImageLoaderHelper(app, 500);
	}

	@Test
	public void imageLoaderUsesMemoryThenDiskAndLowResFallback() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLoaderHelper loader = newLoader();
		String url = "http://img.example/m.png";
		image(url);
		ImageView view = new ImageView(a);
		// DisplayImage must show the image before it returns and record the url as cached.
		loader.DisplayImage(url, a, view);
		assertTrue(loaded(view) && loader.isImageInCache(url));
		// With the disk copy deleted and the memory cache cleared, checkImageCache finds nothing.
		new File(data, "feeds/img.example/m.png").delete();
		loader.clearCache();
		assertFalse(loader.checkImageCache(url));
		// A helper fetched again reports the url missing until checkImageCache runs, and present
		// afterwards.
		loader = ImageLoaderHelper.getImageLoaderHelper(app, 500);
		assertFalse(loader.isImageInCache(url));
		assertTrue(loader.checkImageCache(url) && loader.isImageInCache(url));
		// Only f.png is served, yet asking for f.png.low.png still returns a bitmap and saves a
		// file under that name's cache path.
		image("http://img.example/f.png");
		assertNotNull(ImageLoaderHelper.getBitmap("http://img.example/f.png.low.png"));
		assertTrue(new File(ImageLoaderHelper.getCachedImagePath("http://img.example/f.png.low.png")).exists());
		// each disk look-up closes the files it reads
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++) {
			Files.copy(new File(PNG).toPath(), new File(ImageLoaderHelper.getCachedImagePath(url + i)).toPath());
			assertTrue(loader.checkImageCache(url + i));
		}
		// Forty look-ups must leave fewer than ten extra open descriptors; /proc/self/fd ties this
		// check to Linux.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		// clearData leaves the cache folder on disk empty.
		loader.clearData();
		assertEquals(0, ImageLoaderHelper.getCacheDir().listFiles().length);
	}

	@Test
	public void failedImageIsShownWhenTheLoaderThreadGetsIt() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLoaderHelper loader = newLoader();
		// holds the loader thread on its first item until the image is served
		final CountDownLatch busy = new CountDownLatch(1), go = new CountDownLatch(1);
		// The loader reads the view's tag on its own thread, so this override blocks that thread:
		// it signals busy, waits for go, then returns null.
		loader.DisplayImage("http://img.example/none.png", a, new ImageView(a) {
			@Override
			public Object getTag() {
				busy.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		});
		// Once the loader thread is stuck inside getTag, the next request can only wait in its
		// queue.
		assertTrue(busy.await(30, TimeUnit.SECONDS));
		String url = "http://img.example/late.png";
		final ImageView view = new ImageView(a);
		view.setTag(url);
		// Nothing is served at late.png yet, and the thread is still held, so the view has no
		// image.
		loader.DisplayImage(url, a, view);
		assertFalse(loaded(view));
		// The image is served before the thread is released, so it can fetch and show it when it
		// reaches the queued request.
		image(url);
		go.countDown();
		waitFor(() -> loaded(view));
	}

	@Test
	public void shortcutFlagYouTubeKeyOrderMemberAndPhotoPage() {
		app.getApplicationInfo().targetSdkVersion = 34; // as on a current Android
		// The flag starts false; setShortCutAvailable returns true once it has stored the value.
		assertFalse(PrefrenceUtil.isShortCutAvailable(app));
		assertTrue(PrefrenceUtil.setShortCutAvailable(app, true));
		assertTrue(PrefrenceUtil.isShortCutAvailable(app));
		AppContentResponse content = new AppContentResponse();
		content.data = new HashMap<String, String>();
		Top10Session.setAppContent(content);
		// Each round sets one more key, while the channel key holds a blank value until the last
		// round.
		String[] keys = { AppContentResponse.KEY_FEED_YOUTUBE_URL, AppContentResponse.KEY_FEED_YOUTUBE_PLAYLIST, AppContentResponse.KEY_FEED_YOUTUBE_USER,
				AppContentResponse.KEY_FEED_YOUTUBE_CHANNEL };
		String[] values = { " old ", "pl", "us", " my band " };
		String[] urls = { "users/old/uploads", "playlists/pl?v=2", "users/us/uploads", "videos?v=2&orderby=relevance&q=my+band" };
		// With none of the keys set, the url is null and the title empty.
		assertNull(YouTubeHelper.getSearchApiUrl());
		assertEquals("", YouTubeHelper.getTitle());
		for (int i = 0; i < keys.length; i++) {
			content.data.put(keys[i], values[i]);
			// A blank channel is ignored, and later keys outrank earlier ones: user over playlist
			// over URL, channel over all. The URL value is trimmed to old in the address, the
			// channel's words are joined with +, and getTitle returns the value untrimmed.
			content.data.put(AppContentResponse.KEY_FEED_YOUTUBE_CHANNEL, i < 3 ? " " : values[i]);
			assertEquals("http://gdata.youtube.com/feeds/api/" + urls[i], YouTubeHelper.getSearchApiUrl());
			assertEquals(values[i], YouTubeHelper.getTitle());
		}
		// The thumb url is a Twitter profile image url built from the third argument, band.
		Member m = new Member("n", "yt", "band", "pb", "chan", "kw", "emb", "blog");
		assertEquals("http://api.twitter.com/1/users/profile_image?method=GET&screen_name=band&size=bigger", m.getThumb_url());
		// The Yahoo news channel and keyword are the fifth and sixth arguments.
		assertEquals("chan kw", m.getYahoonews_channel() + " " + m.getYahoonews_keyword());
		// The photo page wraps the url in an img with id imgView that stays hidden until scaleImg
		// runs on load.
		assertTrue((HTMLUtil.HTML_PHOTO_PREFIX + "http://p/1.png" + HTMLUtil.HTML_PHOTO_SUFFIX).contains("<img id=\"imgView\" src=\"http://p/1.png\" style=\"display: block; visibility: hidden;\" onload=\"scaleImg();\""));
	}

	/**
	 * Keeps the last response and the last error; one instance serves every run, and error is
	 * never cleared.
	 */
	static class Recorder implements ResponseListener {
		String response;
		Exception error;

		public void onComplete(String r) {
			response = r;
		}

		public void onException(Exception e) {
			error = e;
		}
	}

	@Test
	public void yahooNewsFetchesTheChannelElseTheSearchFeed() throws Exception {
		// Content served for the Yahoo channel url and for the search url that the task builds
		// from its arguments.
		write("feeds/rss.news.yahoo.com/rss/tech", "channel feed");
		write("feeds/news.search.yahoo.com/news/rss?p=rock+band&eo=UTF-8", "search feed");
		Recorder r = new Recorder();
		// A non-blank channel, trimmed to tech, selects the channel feed, and the keyword is not
		// used.
		new YahooNewsTask(app, new HashMap<String, String>(), r, " tech ", "rock").run();
		assertEquals("channel feed", r.response);
		// An empty channel falls back to search, with the keyword trimmed and its space turned
		// into +.
		new YahooNewsTask(app, new HashMap<String, String>(), r, "", " rock band ").run();
		assertEquals("search feed", r.response);
		// Null channel and keyword end in a NullPointerException that is passed to onException
		// instead of thrown.
		new YahooNewsTask(app, new HashMap<String, String>(), r, null, null).run();
		assertTrue(r.error instanceof NullPointerException);
	}
}
