package com.calrerel.android.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** Named shelves of deals. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IDBookcase {
	public String name;
	public List<IDShelf> shelves;

	/** Every shelf's deals, in one new list that the caller may change. */
	public List<Deal> getAllDeals() {
		List<Deal> all = new ArrayList<Deal>();
		if (shelves != null) {
			for (IDShelf shelf : shelves) {
				if (shelf.deals != null) {
					all.addAll(shelf.deals);
				}
			}
		}
		return all;
	}

	/** The shelf with this label, or null. */
	public IDShelf FetchShelf(String label) {
		if (shelves != null) {
			for (IDShelf shelf : shelves) {
				if (label != null && label.equals(shelf.label)) {
					return shelf;
				}
			}
		}
		return null;
	}
}
