/*
 * Starts the FAN screen through AppTest.start and checks what it builds from its content. One test
 * uses only the default content from assets, and expects a titled screen with its buttons wired,
 * deal rows shown and rows without a setting hidden. The other stores content naming every feed
 * and deal tag, writes each feed to the path the screen requests under the server's feeds folder,
 * and waits until every row has items.
 */
package com.calrerel.android;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrerel.android.activities.TopTenActivity_fanapp_main;
import com.calrerel.common.util.ContentUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FanStartTest extends AppTest {
	/**
	 * Declares the media and content namespaces used by the Photobucket, Flickr and blog items;
	 * each use appends the channel title.
	 */
	private static final String RSS = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>";

	@Test
	public void firstStartHidesRowsWithoutSetting() throws Exception {
		// Nothing is stored for FAN in this test, so the title and rows come from the assets
		// default.
		final TopTenActivity_fanapp_main a = start(TopTenActivity_fanapp_main.class).get();
		assertEquals("Top 10 Apps", ((TextView) a.findViewById(R.id.title_fanapp_phone)).getText().toString());
		for (int id : new int[] { R.id.button_about_fanapp_phone, R.id.button_feedback_fanapp_phone, R.id.button_share_fanapp_phone,
				R.id.button_refresh_fanapp_phone, R.id.button_info_fanapp_phone, R.id.button_back_round }) {
			// Each header button, including the round back button, must have a click listener as
			// soon as the screen starts.
			assertTrue(a.findViewById(id).hasOnClickListeners());
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_ten_absolute_fanapp_phone).getVisibility());
		// the default content names the deal rows only
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.tag_deals_layout_phone)).getChildCount() > 0
				&& a.findViewById(R.id.top_ten_fanapp_phone).getVisibility() == View.VISIBLE);
		// Rows named by a setting stay visible, while rows without one, such as YouTube and
		// Flickr, are GONE.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tag_deals_body_layout_phone).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.youtube_body_layout_phone).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.flickr_header_layout_phone).getVisibility());
	}

	@Test
	public void startFillsEveryRowFromItsFeed() throws Exception {
		// Stored content takes the place of the assets default; every feed and tag setting is
		// given, so every row should fill.
		ContentUtil.putMobileContent(RuntimeEnvironment.getApplication(), ContentUtil.AppType.FAN, "{\"success\": true, \"name\": \"Rock Fans\", \"data\": {"
				+ "\"feed_youtube_channel\": \"rock\", \"feed_twitter_url\": \"rockband\", \"feed_photobucket_url\": \"rock\", \"feed_news_keyword\": \"rock\","
				+ "\"feed_blog_url\": \"http://blog.example/rss\", \"feed_flickr_url\": \"http://flickr.example/photos.rss\","
				+ "\"tag_embed\": \"fanembed\", \"tag_apps\": \"fanapps\", \"tag_related\": \"fanrelated\"}}");
		write("feeds/gdata.youtube.com/feeds/api/videos", "<feed xmlns:media=\"http://search.yahoo.com/mrss/\"><entry><title>V1</title><content>c</content>"
				+ "<media:group><media:content url=\"http://www.youtube.com/v/abc\"/><media:thumbnail url=\"http://img.example/v1.png\"/></media:group></entry></feed>");
		// The Twitter feed is read from a path built on the "rockband" setting.
		write("feeds/api.twitter.com/1/statuses/user_timeline.rss", RSS + "Twitter / rockband</title><item><description> Hello </description><link>http://t.example/1</link></item></channel></rss>");
		write("feeds/feed.photobucket.com/images/rock/feed.rss", RSS + "pb</title><item><title>P1</title><media:content url=\"http://img.example/p1.png\"><media:thumbnail url=\"http://img.example/p1t.png\"/></media:content></item></channel></rss>");
		write("feeds/news.google.com/news", RSS + "news</title><item><title>N1</title><link>http://n.example/1</link><description>news one</description></item></channel></rss>");
		write("feeds/blog.example/rss", RSS + "blog</title><item><title>B1</title><link>http://b.example/1</link><description>d</description><content:encoded><p>post</p></content:encoded></item></channel></rss>");
		write("feeds/flickr.example/photos.rss", RSS + "flickr</title><item><title>F1</title><link>l</link><media:content url=\"http://img.example/f1.png\" width=\"640\" height=\"480\"/><media:thumbnail url=\"http://img.example/f1t.png\"/></item></channel></rss>");
		// One deal per tag, so the embed, apps and related rows each get one item.
		deal("e1", "Embed", "com.embed", "\"fanembed\"");
		deal("a1", "App", "com.app", "\"fanapps\"");
		deal("r1", "Related", "com.related", "\"fanrelated\"");
		final TopTenActivity_fanapp_main a = start(TopTenActivity_fanapp_main.class).get();
		assertEquals("Rock Fans", ((TextView) a.findViewById(R.id.title_fanapp_phone)).getText().toString());
		final int[] rows = { R.id.youtube_layout_phone, R.id.twitter_layout_phone, R.id.photobucket_layout_phone, R.id.google_news_layout_phone,
				R.id.blog_layout_phone, R.id.flickr_layout_phone, R.id.embed_content_layout_phone, R.id.tag_deals_layout_phone, R.id.tag_deals_related_layout_phone };
		waitFor(() -> {
			for (int row : rows) {
				ViewGroup layout = (ViewGroup) a.findViewById(row);
				// A row counts as filled once it has a second child and its first child is GONE.
				if (layout.getChildCount() < 2 || layout.getChildAt(0).getVisibility() != View.GONE) return false;
			}
			return a.findViewById(R.id.top_ten_fanapp_phone).getVisibility() == View.VISIBLE;
		});
		for (int row : rows) {
			ViewGroup layout = (ViewGroup) a.findViewById(row);
			// A filled row's parent is shown, as is the row's first item.
			assertEquals(View.VISIBLE, ((View) layout.getParent()).getVisibility());
			assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
		}
		// The YouTube header is built from the channel setting "rock" followed by " Youtube
		// Channel".
		assertEquals("rock Youtube Channel", ((TextView) a.findViewById(R.id.youtube_header_phone)).getText().toString());
	}
}
