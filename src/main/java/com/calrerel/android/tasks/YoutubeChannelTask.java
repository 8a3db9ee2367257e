/*
 * Fetches a YouTube API address supplied by the caller, with the caller's parameters copied into
 * the query map, and passes the response string or any exception to the listener.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

public class YoutubeChannelTask extends ServerTask {

	private static String TAG = "YoutubeChannelTask";
	/**
	 * Full request address, used as the base with an empty path; no prefix check or encoding is
	 * applied to it.
	 */
	public String apiUrl = "";

	public YoutubeChannelTask(Context context, Map<String, String> reqParams,
			ResponseListener listener, String apiUrl) {
		super(context, reqParams, listener);
		this.apiUrl = apiUrl;
	}

	@Override
	public void runTask() {
		HTTPUtil util = new HTTPUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.putAll(getReqParams());
			String response = util.request("", params, "GET", null, apiUrl);
			getResponseListener().onComplete(response);
		} catch (Exception e) {
			getResponseListener().onException(e);
		}
	}

	public String toString() {
		return "YoutubeChannelTask";
	}
}
