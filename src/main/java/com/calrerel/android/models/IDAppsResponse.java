package com.calrerel.android.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** The server's answer to a tag deals request: one bookcase. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IDAppsResponse {
	public boolean success;
	public IDBookcase apps;

	public boolean isSuccess() {
		return success;
	}

	public IDBookcase getApps() {
		return apps;
	}
}
