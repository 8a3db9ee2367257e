/*
 * Fetches Yahoo news RSS either for a named channel or, when no channel is given, for a keyword
 * search, merging the caller's parameters into the request. The channel takes priority:
 * searchKeyword is ignored whenever channelName is non-empty.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.android.util.StringUtil;
import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.util.HashMap;
import java.util.Map;

public class YahooNewsTask extends ServerTask {
	
	public static final String YAHOO_CHANNEL_URL_BASE = "http://rss.news.yahoo.com/rss/";
	public static final String YAHOO_SEARCH_URL_BASE = "http://news.search.yahoo.com/news/rss";
	
	
	/**
	 * Trimmed and used as the path under YAHOO_CHANNEL_URL_BASE.
	 */
	public String channelName                            = "";
	public String searchKeyword                          = "";
	
	public YahooNewsTask(Context context, 
			Map<String, String> reqParams, 
			ResponseListener listener,
			String channelName,
			String searchKeyword) {
		super(context, reqParams, listener);
		this.channelName    = channelName;
		this.searchKeyword  = searchKeyword;
	}

	@Override
	public void runTask() {
		HTTPUtil util                   = new HTTPUtil();
        HashMap<String, String> params  = new HashMap<String, String>();
        // Merged before the try, so a null parameter map throws out of runTask rather than
        // reaching onException.
        params.putAll(getReqParams());
        try {
        	String response;
            if(!StringUtil.isEmpty(channelName)){
            	// For example channel " topstories " requests the path "topstories" under the
            	// channel base, with the caller's parameters.
            	response = util.request(channelName.trim(), params, "GET", null, YAHOO_CHANNEL_URL_BASE);
            }
            else{
            	// Search branch: p holds the trimmed keyword and eo declares UTF-8; a null
            	// searchKeyword throws here and goes to onException.
            	params.put("p", searchKeyword.trim());
            	params.put("eo", "UTF-8");
            	response = util.request("", params, "GET", null, YAHOO_SEARCH_URL_BASE);
            }
            getResponseListener().onComplete(response);        	
        } catch(Exception e){
        	getResponseListener().onException(e);        	
        }
	}
	
	public String toString() {
		return "YahooNewsTask";
	} 
}
