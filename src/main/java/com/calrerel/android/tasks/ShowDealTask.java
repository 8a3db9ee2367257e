/*
 * Requests one deal's full details from the server's "deal" endpoint and hands the raw response
 * string to the listener's onComplete. Any exception, including one thrown by the request, goes to
 * onException instead. The request carries the caller's parameters plus the deal id, and passes
 * the session's shared secret.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.android.models.Deal;
import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.session.Session;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the full details of a deal from the app server.
 */
public class ShowDealTask extends ServerTask {
	private final Deal deal;

	public ShowDealTask(Context context, Map<String, String> reqParams, Deal deal, ResponseListener listener) {
		super(context, reqParams, listener);
		this.deal = deal;
	}

	@Override
	public void runTask() {
		Session session = (Session) getContext().getApplicationContext();
		HTTPUtil util = new HTTPUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.putAll(getReqParams());
			// Put after putAll, so it overrides any deal_id already present in the caller's
			// parameters.
			params.put("deal_id", deal.getDeal_id());
			String response = util.request("deal", params, "GET", session.getSharedSecret());
			getResponseListener().onComplete(response);
		} catch (Exception e) {
			getResponseListener().onException(e);
		}
	}

	public String toString() {
		return "ShowDealTask: " + deal.getDeal_id();
	}
}
