/*
 * Requests the "tag_deals" endpoint for one tag and passes the raw response string to the
 * listener's onComplete. Any exception goes to onException instead. The request carries the
 * caller's parameters plus the tag, and passes the session's shared secret.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.session.Session;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the bookcase of the deals tagged with tagKeyword from the app server.
 */
public class TagDealListTask extends ServerTask {
	/**
	 * Replaced by the constructor's argument. It is sent as the tag parameter and shown by
	 * toString.
	 */
	public String tagKeyword = "";

	public TagDealListTask(Context context, Map<String, String> reqParams, ResponseListener listener, String tagKeyword) {
		super(context, reqParams, listener);
		this.tagKeyword = tagKeyword;
	}

	@Override
	public void runTask() {
		Session session = (Session) getContext().getApplicationContext();
		HTTPUtil util = new HTTPUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.putAll(getReqParams());
			// Put after putAll, so it overrides any tag already present in the caller's
			// parameters.
			params.put("tag", tagKeyword);
			String response = util.request("tag_deals", params, "GET", session.getSharedSecret());
			getResponseListener().onComplete(response);
		} catch (Exception e) {
			getResponseListener().onException(e);
		}
	}

	public String toString() {
		return "TagDealListTask: " + tagKeyword;
	}
}
