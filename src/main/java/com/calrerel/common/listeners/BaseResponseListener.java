/*
 * Logs request failures and unparseable responses to the Android log, and leaves onComplete to
 * subclasses.
 */
package com.calrerel.common.listeners;

import android.util.Log;

/**
 * Logs failed requests and responses that could not be parsed.
 */
public abstract class BaseResponseListener implements ResponseListener {
	private static final String TAG = "ResponseListener";

	public void onException(Exception e) {
		Log.e(TAG, "Request failed", e);
	}

	/**
	 * For subclasses to call when parsing fails; it logs the whole response text.
	 */
	protected void JSONException(String response) {
		Log.e(TAG, "Could not parse JSON response: " + response);
	}

	protected void XMLException(String response) {
		Log.e(TAG, "Could not parse XML response: " + response);
	}
}
