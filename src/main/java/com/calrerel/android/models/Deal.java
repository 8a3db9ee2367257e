package com.calrerel.android.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * An app offered to the user. media is a list of maps with "is_primary", "source_url" and a
 * "thumbnail" map with its own "source_url". A deal without an id is a placeholder.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Deal {
	private static final String LOW_RES = ".low.png";

	public String deal_id;
	public String title;
	public String description;
	public String publisher;
	public String pkg_name;
	public String try_url;
	public String disp_price;
	private List<Map<?, ?>> media;
	private boolean complete;

	public String getDeal_id() {
		return deal_id;
	}

	public String getTitle() {
		return title;
	}

	public String getPkg_name() {
		return pkg_name;
	}

	public String getDisp_price() {
		return disp_price;
	}

	public List<Map<?, ?>> getMedia() {
		return media;
	}

	public void setMedia(List<Map<?, ?>> media) {
		this.media = media;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isEmptyDeal() {
		return deal_id == null;
	}

	/** The first primary media, or null. */
	public Map<?, ?> getPrimaryMedia() {
		return findMedia(true);
	}

	/** The first media that is not primary, or null. */
	public Map<?, ?> getSecondaryMedia() {
		return findMedia(false);
	}

	private Map<?, ?> findMedia(boolean primary) {
		if (media != null) {
			for (Map<?, ?> m : media) {
				if (Boolean.valueOf(String.valueOf(m.get("is_primary"))) == primary) {
					return m;
				}
			}
		}
		return null;
	}

	/** The primary media's thumbnail url, or null. */
	public String getPrimaryThumbnailMedia() {
		return thumbnailUrl(getPrimaryMedia());
	}

	public String getSecondaryThumbnailMedia() {
		return thumbnailUrl(getSecondaryMedia());
	}

	private static String thumbnailUrl(Map<?, ?> m) {
		Object thumbnail = m == null ? null : m.get("thumbnail");
		return thumbnail instanceof Map ? (String) ((Map<?, ?>) thumbnail).get("source_url") : null;
	}

	/** The primary thumbnail's url, "" when there is none (as for a placeholder). */
	public String getPrimaryThumbnailUrl() {
		String url = getPrimaryThumbnailMedia();
		return url == null ? "" : url;
	}

	/** With full, the url without the ".low.png" that JSONUtil.santizeDeal added. */
	public String getPrimaryThumbnailUrl(boolean full) {
		String url = getPrimaryThumbnailUrl();
		return full && url.endsWith(LOW_RES) ? url.substring(0, url.length() - LOW_RES.length()) : url;
	}
}
