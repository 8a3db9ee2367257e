package com.calrerel.android.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

/** A list of bookcases. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IDBookcaseResponse {
	public List<IDBookcase> bookcases;

	/** The bookcase with this name, or null. */
	public IDBookcase getBookcaseByName(String name) {
		if (bookcases != null) {
			for (IDBookcase bookcase : bookcases) {
				if (name != null && name.equals(bookcase.name)) {
					return bookcase;
				}
			}
		}
		return null;
	}
}
