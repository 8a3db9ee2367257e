/*
 * Fetches a feed and passes the raw response to the listener's onComplete, or the exception to
 * onException. Unlike the app-server tasks, it passes no shared secret and gives its own base
 * address.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a Twitter RSS feed: an http URL as given, else the screen name's timeline.
 */
public class TwitterFeedTask extends ServerTask {

	public static final String TWITTER_TIMELINE_URL = "http://api.twitter.com/1/statuses/user_timeline.rss";
	/**
	 * Either a URL or a screen name. A null value makes startsWith throw inside the try, so the
	 * error reaches onException.
	 */
	public String ChannelName = "";

	public TwitterFeedTask(Context context, Map<String, String> reqParams, ResponseListener listener, String ChannelName) {
		super(context, reqParams, listener);
		this.ChannelName = ChannelName;
	}

	@Override
	public void runTask() {
		HTTPUtil util = new HTTPUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.putAll(getReqParams());
			String baseUrl = ChannelName;
			if (!ChannelName.startsWith("http://")) {
				baseUrl = TWITTER_TIMELINE_URL;
				params.put("screen_name", ChannelName);
			}
			// The path is empty, so the request goes to baseUrl itself.
			String response = util.request("", params, "GET", null, baseUrl);
			getResponseListener().onComplete(response);
		} catch (Exception e) {
			getResponseListener().onException(e);
		}
	}

	public String toString() {
		return "TwitterFeedTask";
	}
}
