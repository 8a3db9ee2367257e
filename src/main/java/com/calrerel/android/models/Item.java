/*
 * An immutable row entry whose title, thumbnail url, description, type and link are fixed by the
 * constructor, plus an aspect ratio that can be set afterwards.
 */
package com.calrerel.android.models;

/**
 * One entry of a content row: a video, tweet, photo, article or embedded deal.
 */
public class Item {
	public enum MediaAspectRatio {
		WIDE, TALL
	}

	private final String title;
	private final String thumb_url;
	private final String description;
	private final String type;
	private final String link;
	/**
	 * The only field that changes after construction; it stays null until setMediaAspectRatio is
	 * called.
	 */
	private MediaAspectRatio mediaAspectRatio;

	public Item(String title, String thumb_url, String description, int layoutId, String type, String link) {
		this.title = title;
		this.thumb_url = thumb_url;
		this.description = description;
		this.type = type;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getThumb_url() {
		return thumb_url;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getLink() {
		return link;
	}

	public void setMediaAspectRatio(MediaAspectRatio mediaAspectRatio) {
		this.mediaAspectRatio = mediaAspectRatio;
	}
}
