/*
 * Holds one member's name and the per-service lookup values (search keywords, channel, blog and
 * feed addresses) used to pull that member's content, plus a thumbnail request address. The
 * constructor derives thumb_url from the Twitter screen name, and every other field is a plain
 * value with a getter and setter. flickr_url is not set by the constructor and stays null until
 * setFlickr_url is called.
 */
package com.calrerel.android.models;

public class Member {
	private String name;
	/**
	 * Computed once in the constructor from twitter_keyword; setTwitter_keyword does not recompute
	 * it, so call setThumb_url as well if the screen name changes.
	 */
	private String thumb_url;
	/**
	 * Holds whatever is passed as youtube_keyword; getYoutube_keyword and setYoutube_keyword read
	 * and write this field.
	 */
	private String youtube_url;
	private String twitter_keyword;
	private String photobucket_keyword;
	private String yahoonews_keyword;
	private String yahoonews_channel;
	private String tag_embed_keyword;
	private String blog_url;
	private String flickr_url;
	
	/**
	 * The Yahoo news channel comes before the Yahoo news keyword here, the reverse of the field
	 * order, so swapping the two arguments mixes the values without any error.
	 */
	public Member(String name, String youtube_keyword,
			String twitter_keyword, String photobucket_keyword,
			String yahoonews_channel, String yahoonews_keyword,
			String tag_embed_keyword, String blog_url) {
		super();
		this.name = name;
		// The screen name is concatenated without URL encoding, so for "example" the query ends in
		// screen_name=example&size=bigger, and a null twitter_keyword yields the literal text
		// "null".
		thumb_url =
			"http://api.twitter.com/1/users/profile_image?method=GET&screen_name=" + twitter_keyword + "&size=bigger";
		this.youtube_url = youtube_keyword;
		this.twitter_keyword = twitter_keyword;
		this.photobucket_keyword = photobucket_keyword;
		this.yahoonews_keyword = yahoonews_keyword;
		this.yahoonews_channel = yahoonews_channel;
		this.tag_embed_keyword = tag_embed_keyword;
		this.blog_url = blog_url;
	}

	public String getYoutube_keyword() {
		return youtube_url;
	}

	public void setYoutube_keyword(String youtube_keyword) {
		this.youtube_url = youtube_keyword;
	}

	public String getTwitter_keyword() {
		return twitter_keyword;
	}

	public void setTwitter_keyword(String twitter_keyword) {
		this.twitter_keyword = twitter_keyword;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumb_url() {
		return thumb_url;
	}

	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}

	public String getPhotobucket_keyword() {
		return photobucket_keyword;
	}

	public void setPhotobucket_keyword(String photobucket_keyword) {
		this.photobucket_keyword = photobucket_keyword;
	}

	public String getYahoonews_keyword() {
		return yahoonews_keyword;
	}

	public void setYahoonews_keyword(String yahoonews_keyword) {
		this.yahoonews_keyword = yahoonews_keyword;
	}

	public String getYahoonews_channel() {
		return yahoonews_channel;
	}

	public void setYahoonews_channel(String yahoonews_channel) {
		this.yahoonews_channel = yahoonews_channel;
	}

	public String getTag_embed_keyword() {
		return tag_embed_keyword;
	}

	public void setTag_embed_keyword(String tag_embed_keyword) {
		this.tag_embed_keyword = tag_embed_keyword;
	}

	public String getBlog_url() {
		return blog_url;
	}

	public void setBlog_url(String blog_url) {
		this.blog_url = blog_url;
	}

	public String getFlickr_url() {
		return flickr_url;
	}

	public void setFlickr_url(String flickr_url) {
		this.flickr_url = flickr_url;
	}
}
