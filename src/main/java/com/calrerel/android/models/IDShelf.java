package com.calrerel.android.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

/** A labelled list of deals. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IDShelf {
	public String label;
	public List<Deal> deals;

	/** The deal with this id, or null. */
	public Deal getByID(String deal_id) {
		if (deals != null) {
			for (Deal deal : deals) {
				if (deal_id != null && deal_id.equals(deal.deal_id)) {
					return deal;
				}
			}
		}
		return null;
	}
}
