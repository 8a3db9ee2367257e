package com.calrerel.android.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** The server's answer to a deal request. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IDDealResponse {
	public boolean success;
	public Deal deal;

	public boolean isSuccess() {
		return success;
	}

	public Deal getDeal() {
		return deal;
	}
}
