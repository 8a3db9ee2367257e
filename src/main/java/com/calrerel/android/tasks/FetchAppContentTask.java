/*
 * Requests app content from the server's mobile_content endpoint for a given package, identifying
 * the caller by the signed-in user id, session id and installed version. runTask builds its own
 * parameter map instead of using the request parameters passed to the constructor, signs the
 * request with the session's shared secret, and hands the response string to the listener.
 */
package com.calrerel.android.tasks;

import android.content.Context;
import android.util.Log;

import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.session.Session;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

public class FetchAppContentTask extends ServerTask {

	private static String TAG = "FetchAppContentTask";
	String appPackageName = "";

	public FetchAppContentTask(Context context, String appPackageName,
			Map<String, String> reqParams, ResponseListener listener) {
		super(context, reqParams, listener);
		this.appPackageName = appPackageName;
	}

	@Override
	public void runTask() {
		// The application object must be a Session; this cast sits outside the try, so a mismatch
		// throws straight out of runTask instead of reaching onException.
		Session session = (Session) getContext().getApplicationContext();
		HTTPUtil util = new HTTPUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			Log.e(TAG, this.appPackageName);
			params.put("u_id", session.get_user().id);
			params.put("session_id", session.get_session_id());
			params.put("app_name", appPackageName);
			// Reports the version of the running app, looked up by its own package; a
			// NameNotFoundException from getPackageInfo lands in the catch below.
			params.put("app_version",
					session.getPackageManager().getPackageInfo(
							session.getPackageName(), 0).versionName);

			String response = util.request("mobile_content", params, "GET",
					session.getSharedSecret());
			getResponseListener().onComplete(response);
		} catch (Exception e) {
			// Any failure in the try, including one thrown by onComplete itself, is routed here.
			getResponseListener().onException(e);
		}
	}

	/**
	 * Shows the host app's package, not appPackageName.
	 */
	public String toString() {
		return "FetchAppContentTask: " + getContext().getPackageName();
	}
}
