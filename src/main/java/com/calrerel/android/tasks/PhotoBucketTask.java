/*
 * Loads a Photobucket RSS feed either from a full http or https address or from an album name
 * turned into a feed path under the Photobucket images base. The caller's parameters are sent in
 * both cases, and the response or any exception goes to the listener.
 */
package com.calrerel.android.tasks;

import android.content.Context;

import com.calrerel.common.listeners.ResponseListener;
import com.calrerel.common.util.HTTPUtil;
import com.calrerel.common.util.ServerTask;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PhotoBucketTask extends ServerTask {
	
	public String ChannelName                       = "";

	public PhotoBucketTask(Context context, 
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
        	params.putAll(getReqParams());
        	String response;
        	// URLEncoder.encode uses the platform default charset and encodes reserved characters,
        	// so album "my album/cats" becomes the path "my+album%2Fcats/feed.rss"; a slash in the
        	// name does not act as a path separator.
        	if(!ChannelName.startsWith("http://") && !ChannelName.startsWith("https://")) {
        		response = util.request(
        				URLEncoder.encode(ChannelName) + "/feed.rss", 
        				params, 
        				"GET", 
        				null, 
        				"http://feed.photobucket.com/images/");
            } else {
            	// A full address is used as the base with an empty path.
            	response = util.request("", params, "GET", null, ChannelName);
            }
            getResponseListener().onComplete(response);        	
        } catch(Exception e){
        	getResponseListener().onException(e);        	
        } 
	}
	
	public String toString() {
		return "PhotoBucketTask";
	}
}
