/*
 * Fetches a Google News RSS feed for a channel value that is either a full feed address or a
 * search phrase, and passes the raw response or any exception to the listener.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

public class GoogleNewsTask extends ServerTask {
	
	public static final String GOOGLE_NEWS_BASE_URL = "http://news.google.com/news";
	public String ChannelName                       = "";

	public GoogleNewsTask(Context context, 
			Map<String, String> reqParams, 
			ResponseListener listener,
			String ChannelName) {
		super(context, reqParams, listener);
		this.ChannelName = ChannelName;
	}

	@Override
	public void runTask() {
		HTTPUtil util                   = new HTTPUtil();
        HashMap<String, String> params  = new HashMap<String, String>();		
        try {
        	String baseUrl = GOOGLE_NEWS_BASE_URL;
        	if(ChannelName.startsWith("http://"))
        		baseUrl = ChannelName;
        	else {
        		params.putAll(getReqParams());
            	// Put after the caller's parameters, so they override any q or output keys there;
            	// for "mars rover" the request carries q set to "mars rover" and output set to
            	// "rss".
            	params.put("q", ChannelName);
        		params.put("output", "rss");
        	}
            String response = util.request("", params, "GET", null, baseUrl);
            getResponseListener().onComplete(response);        	
        } catch(Exception e){
        	// A null ChannelName fails in startsWith inside the try and is reported here.
        	getResponseListener().onException(e);        	
        } 
	}
	
	public String toString() {
		return "GoogleNewsTask";
	}
}
