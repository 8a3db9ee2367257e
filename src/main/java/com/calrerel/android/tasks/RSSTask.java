/*
 * Fetches the feed at a caller-given address with the caller's parameters and passes the raw
 * response string, or any exception, to the listener.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

public class RSSTask extends ServerTask {
	public String rssUrl                       = "";

	public RSSTask(Context context, 
			Map<String, String> reqParams, 
			ResponseListener listener,
			String rssUrl) {
		super(context, reqParams, listener);
		this.rssUrl = rssUrl;
	}

	@Override
	public void runTask()  {
		HTTPUtil util                   = new HTTPUtil();
        // A fresh map receives a copy of the request parameters, so the caller's map itself is not
        // passed to HTTPUtil.
        HashMap<String, String> params  = new HashMap<String, String>();		
        try {
        	params.putAll(getReqParams());
            // rssUrl supplies the whole address and the path argument is empty.
            String response = util.request("", params, "GET", null, rssUrl);
            getResponseListener().onComplete(response);        	
        } catch(Exception e){
        	getResponseListener().onException(e);        	
        } 
	}
	
	public String toString() {
		return "RSSTask";
	}
}
