/*
 * Holds, in static fields, the state that screens share for the life of the process: the app
 * content and type, the device layout, deal lists fetched by tag with their keywords, feed sources
 * and fetched feed items, the item for a detail view, and a count of pending image downloads.
 * onCreate stores the application object in instance, and the static getters that read the package
 * name or label rely on it. Most state is plain static assignment with no locking. The image
 * counter's methods are synchronized, and the deal map and failed-url set are thread-safe
 * collections. Setters store lists by reference, so a caller's later changes to a list it passed
 * in show up here.
 */
package com.calrerel.android;

import com.calrerel.android.models.Deal;
import com.calrerel.android.models.IDBookcaseResponse;
import com.calrerel.android.models.Item;
import com.calrerel.android.util.StringUtil;
import com.calrerel.common.model.AppContentResponse;
import com.calrerel.common.session.Session;
import com.calrerel.common.util.ContentUtil.AppType;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's session: the state that the screens share, held statically for the running process.
 */
public class Top10Session extends Session {
	/**
	 * Set in onCreate and null until the platform creates the application, so getAppPackageName,
	 * getAppName and getMarketUrl must not run before then.
	 */
	private static Top10Session instance;

	public boolean useTraceView = false;

	private static AppType appType;
	private static AppContentResponse appContent;
	private static boolean newUser;
	private static int device_layout;
	private static int device_width;
	private static IDBookcaseResponse bookcaseResponse;

	private static String tag_deals_keyword;
	private static String tag_deals_related_keyword;
	private static String tag_embed_keyword;
	private static List<Deal> tag_deals;
	private static List<Deal> tag_deals_related;
	private static List<Deal> tag_embed_deals;
	private static List<Item> tag_embed_items;
	/**
	 * Fetched deal details keyed by deal_id. It is a concurrent map, so tasks on other threads can
	 * add while screens read. ConcurrentHashMap takes no null keys or values, so add_deal needs a
	 * deal with a non-null deal_id.
	 */
	private static final Map<String, Deal> deals = new ConcurrentHashMap<String, Deal>();

	private static String youtube_url;
	private static String twitter_channel_keyword;
	private static String twitter_feed_thumb_url;
	private static String photobucket_keyword;
	private static String google_news_channel_keyword;
	private static String blog_url;
	private static String flickr_url;
	private static List<Item> youtube_channel_items;
	private static List<Item> twitter_feed_items;
	private static List<Item> photobucket_channel_items;
	private static List<Item> google_news_items;
	private static List<Item> blog_items;
	private static List<Item> flickr_items;
	private static Item detail_view_item;
	private static List<Item> detail_view_items;

	/**
	 * Downloads still pending. It is written by addImages_to_download and
	 * decrementImages_to_download and read by isImage_load_complete, all three holding the class
	 * lock.
	 */
	private static int images_to_download;
	/**
	 * Urls whose download failed, kept for the life of the process. It is a synchronized set
	 * because downloads report from other threads.
	 */
	private static final Set<String> failed_image_downloads = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onCreate() {
		// Stored before super.onCreate, so code run from there already finds instance set.
		instance = this;
		super.onCreate();
	}

	public static String getAppPackageName() {
		return instance.getPackageName();
	}

	/** The content's name, else the app's label. */
	public static String getAppName() {
		// appContent is null until the content is set with setAppContent, and then the name is
		// null as well.
		String name = appContent == null ? null : appContent.name;
		if (StringUtil.isEmpty(name)) {
			// Falls back to the label from the application info. For example, a content name of ""
			// or null gives the manifest label.
			name = instance.getApplicationInfo().loadLabel(instance.getPackageManager()).toString();
		}
		return name;
	}

	public static String getAppDescription() {
		return appContent == null ? null : appContent.description;
	}

	public static String getMarketUrl() {
		// The package name is appended to the prefix. For example, package a.b gives
		// MARKET_URL_PREFIX followed by "a.b".
		return AppConstants.MARKET_URL_PREFIX + getAppPackageName();
	}

	public String getPublisherSearchUrl() {
		try {
			// The publisher is URL-encoded as UTF-8 before it is appended. For example, "A & B"
			// becomes "A+%26+B".
			return AppConstants.APP_PUBLISHER_MARKET_URL_PREFIX + URLEncoder.encode(appContent.getPublisher(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch exists only to satisfy the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public String getFlurryKey() {
		return AppConstants.FLURRY_KEY;
	}

	public static String getAdwhirlKey() {
		return AppConstants.ADWHIRL_KEY;
	}

	public IDBookcaseResponse getBookcaseResponse() {
		return bookcaseResponse;
	}

	public void setBookcaseResponse(IDBookcaseResponse response) {
		bookcaseResponse = response;
	}

	// ------------ images downloading behind the welcome screens -------------
	public static synchronized void addImages_to_download(int count) {
		// Assigns rather than adds, so a second call replaces the pending count.
		images_to_download = count;
	}

	/** Counts one download done; a failed url is remembered so that it is not tried at each start. */
	public static synchronized void decrementImages_to_download(boolean success, String url) {
		// More reports than were counted take the value below zero, and isImage_load_complete
		// treats any value at or below zero as done.
		images_to_download--;
		if (!success) {
			failed_image_downloads.add(url);
		}
	}

	public boolean checkFailed_image_download(String url) {
		return failed_image_downloads.contains(url);
	}

	public static synchronized boolean isImage_load_complete() {
		return images_to_download <= 0;
	}

	// ------------ deals -------------
	/** The Top 10 deal with this id; a null id finds a placeholder deal. */
	public static Deal get_tag_deal_by_id(String deal_id) {
		return findDeal(tag_deals, deal_id);
	}

	public static Deal get_tag_deal_related_by_id(String deal_id) {
		return findDeal(tag_deals_related, deal_id);
	}

	/**
	 * A linear search that returns the first match, and null for a null list or no match. A null
	 * id matches the first deal whose deal_id is null, which is how a placeholder is found.
	 */
	private static Deal findDeal(List<Deal> list, String deal_id) {
		if (list != null) {
			for (Deal deal : list) {
				if (deal_id == null ? deal.deal_id == null : deal_id.equals(deal.deal_id)) {
					return deal;
				}
			}
		}
		return null;
	}

	/** Keeps a deal's fetched details. */
	public static void add_deal(Deal deal) {
		deals.put(deal.deal_id, deal);
	}

	public static Deal get_deal_by_id(String deal_id) {
		// A null id returns null without calling get, which would throw on a null key in a
		// ConcurrentHashMap.
		return deal_id == null ? null : deals.get(deal_id);
	}

	public static List<Deal> getTag_deals() {
		return tag_deals;
	}

	public static void setTag_deals(List<Deal> list) {
		// Keeps the caller's list itself, not a copy.
		tag_deals = list;
	}

	public static List<Deal> getRelated_deals() {
		return tag_deals_related;
	}

	public static void setTag_deals_related(List<Deal> list) {
		tag_deals_related = list;
	}

	public static void setTag_embed_deals(List<Deal> list) {
		tag_embed_deals = list;
	}

	public static List<Item> getTag_embed_items() {
		return tag_embed_items;
	}

	public static void setTag_embed_items(List<Item> list) {
		tag_embed_items = list;
	}

	public static String getTag_deals_keyword() {
		return tag_deals_keyword;
	}

	public static void setTag_deals_keyword(String keyword) {
		tag_deals_keyword = keyword;
	}

	public static String getTag_deals_related_keyword() {
		return tag_deals_related_keyword;
	}

	public static void setTag_deals_related_keyword(String keyword) {
		tag_deals_related_keyword = keyword;
	}

	public static String getTag_embed_keyword() {
		return tag_embed_keyword;
	}

	public static void setTag_embed_keyword(String keyword) {
		tag_embed_keyword = keyword;
	}

	// ------------ app, user and device -------------
	public static AppType getAppType() {
		return appType;
	}

	public static void setAppType(AppType type) {
		appType = type;
	}

	public static AppContentResponse getAppContent() {
		return appContent;
	}

	public static void setAppContent(AppContentResponse content) {
		appContent = content;
	}

	public static boolean isNewUser() {
		return newUser;
	}

	public static void setIsNewUser(boolean isNewUser) {
		newUser = isNewUser;
	}

	/** Layout 0 is the phone layout, 1 the tablet layout. */
	public static int getDevice_layout() {
		return device_layout;
	}

	public static int getDevice_width() {
		return device_width;
	}

	public static void setDevice_layout(int layout, int width) {
		// Layout and width are only ever written here, always together.
		device_layout = layout;
		device_width = width;
	}

	// ------------ feeds -------------
	public static String getYoutube_url() {
		return youtube_url;
	}

	public static void setYoutube_url(String url) {
		youtube_url = url;
	}

	public static String getTwitter_channel_keyword() {
		return twitter_channel_keyword;
	}

	public static void setTwitter_channel_keyword(String keyword) {
		twitter_channel_keyword = keyword;
	}

	public static String getTwitter_feed_thumb_url() {
		return twitter_feed_thumb_url;
	}

	public static void setTwitter_feed_thumb_url(String url) {
		twitter_feed_thumb_url = url;
	}

	public static String getPhotobucket_keyword() {
		return photobucket_keyword;
	}

	public static void setPhotobucket_keyword(String keyword) {
		photobucket_keyword = keyword;
	}

	public static String getGoogle_news_channel_keyword() {
		return google_news_channel_keyword;
	}

	public static void setGoogle_news_channel_keyword(String keyword) {
		google_news_channel_keyword = keyword;
	}

	public static String getBlog_url() {
		return blog_url;
	}

	public static void setBlog_url(String url) {
		blog_url = url;
	}

	public static String getFlickr_url() {
		return flickr_url;
	}

	public static void setFlickr_url(String url) {
		flickr_url = url;
	}

	public static List<Item> getYoutube_channel_items() {
		return youtube_channel_items;
	}

	public static void setYoutube_channel_items(List<Item> items) {
		youtube_channel_items = items;
	}

	public static List<Item> getTwitter_feed_items() {
		return twitter_feed_items;
	}

	public static void setTwitter_feed_items(List<Item> items) {
		twitter_feed_items = items;
	}

	public static List<Item> getPhotobucket_channel_items() {
		return photobucket_channel_items;
	}

	public static void setPhotobucket_channel_items(List<Item> items) {
		photobucket_channel_items = items;
	}

	public static List<Item> getGoogle_news_items() {
		return google_news_items;
	}

	public static void setGoogle_news_items(List<Item> items) {
		google_news_items = items;
	}

	public static List<Item> getBlog_items() {
		return blog_items;
	}

	public static void setBlog_items(List<Item> items) {
		blog_items = items;
	}

	public static List<Item> getFlickr_items() {
		return flickr_items;
	}

	public static void setFlickr_items(List<Item> items) {
		flickr_items = items;
	}

	public static Item getDetail_view_item() {
		return detail_view_item;
	}

	public static void setDetail_view_item(Item item) {
		detail_view_item = item;
	}

	public static List<Item> getDetail_view_items() {
		return detail_view_items;
	}

	public static void setDetail_view_items(List<Item> items) {
		detail_view_items = items;
	}
}
