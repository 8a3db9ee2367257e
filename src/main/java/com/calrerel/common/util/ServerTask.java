package com.calrerel.common.util;

import android.content.Context;

import com.calrerel.common.listeners.ResponseListener;

import java.util.Map;

/**
 * One request to a server, run by ServerHelper on a pool thread; the result goes to the listener.
 */
public abstract class ServerTask implements Runnable {
	private final Context context;
	private final Map<String, String> reqParams;
	private final ResponseListener responseListener;

	public ServerTask(Context context, Map<String, String> reqParams, ResponseListener listener) {
		this.context = context;
		this.reqParams = reqParams;
		this.responseListener = listener;
	}

	public Context getContext() {
		return context;
	}

	public Map<String, String> getReqParams() {
		return reqParams;
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}

	public void run() {
		runTask();
	}

	public abstract void runTask();
}
