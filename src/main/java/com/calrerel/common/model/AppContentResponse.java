/*
 * A Jackson model of the content response, in which unknown JSON fields are ignored. The KEY_
 * constants name entries of the data map that getStringDataByKey reads, such as deal tag keywords
 * and feed sources. name and publisher are read through the session for the app name and the
 * publisher search url.
 */
package com.calrerel.common.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.Map;

/**
 * The mobile_content response: the app's texts and template, and its settings under "data".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppContentResponse {
	public static final String KEY_TAG_APPS = "tag_apps";
	public static final String KEY_TAG_RELATED = "tag_related";
	public static final String KEY_TAG_RELATED_ALT = "tag_related_alt";
	public static final String KEY_TAG_EMBED = "tag_embed";
	public static final String KEY_FEED_YOUTUBE_CHANNEL = "feed_youtube_channel";
	public static final String KEY_FEED_YOUTUBE_USER = "feed_youtube_user";
	public static final String KEY_FEED_YOUTUBE_PLAYLIST = "feed_youtube_playlist";
	/** Deprecated: holds a YouTube user name. */
	public static final String KEY_FEED_YOUTUBE_URL = "feed_youtube_url";
	public static final String KEY_FEED_TWITTER_URL = "feed_twitter_url";
	public static final String KEY_FEED_NEWS_KEYWORD = "feed_news_keyword";
	public static final String KEY_FEED_NEWS_CHANNEL = "feed_news_channel";
	public static final String KEY_FEED_PHOTOBUCKET_URL = "feed_photobucket_url";
	public static final String KEY_FEED_BLOG_URL = "feed_blog_url";
	public static final String KEY_FEED_FLICKR_URL = "feed_flickr_url";

	public String name;
	public String description;
	public String publisher;
	public String publisher_email;
	public String license_url;
	public String ui_template;
	/**
	 * Null when the response has no data, and getStringDataByKey then returns null for every key.
	 */
	public Map<String, String> data;

	/** The setting under key, or null when there is none. */
	public String getStringDataByKey(String key) {
		// A key that is absent from data also gives null, so callers cannot tell a missing map
		// from a missing setting.
		return data == null ? null : data.get(key);
	}

	public String getPublisher() {
		return publisher;
	}

	public String getPublisherEmail() {
		return publisher_email;
	}

	public String getLicenseUrl() {
		return license_url;
	}

	public String getUITemplateType() {
		return ui_template;
	}

	/**
	 * Includes the whole data map, so logged output shows every setting.
	 */
	public String toString() {
		return "AppContentResponse: " + name + " (" + ui_template + ") " + data;
	}
}
