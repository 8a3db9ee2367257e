package com.calrerel.common;

import android.os.AsyncTask;
import android.util.Log;

import com.calrerel.common.util.HTTPUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts each map, less its "URL" entry, to the address under "URL". Failures are only logged.
 */
public class AsyncRestRequest extends AsyncTask<Map<String, String>, Void, String> {
	private static final String TAG = "AsyncRestRequest";

	@Override
	protected String doInBackground(Map<String, String>... requests) {
		String response = null;
		for (Map<String, String> request : requests) {
			Map<String, String> params = new HashMap<String, String>(request);
			String url = params.remove("URL");
			try {
				response = new HTTPUtil().request("", params, "POST", null, url);
			} catch (Exception e) {
				Log.d(TAG, "Request to " + url + " failed", e);
			}
		}
		return response;
	}
}
