/*
 * Turns server JSON responses into model objects with one shared Jackson mapper and adjusts deal
 * media for display. Each extract method returns false or null when parsing fails or the response
 * reports no success, logging the error instead of throwing. santizeDeal works on an already
 * parsed Deal, rewriting primary thumbnails to a low-resolution address.
 */
package com.calrerel.android.util;

import android.util.Log;

import com.calrerel.android.Top10Session;
import com.calrerel.android.models.Deal;
import com.calrerel.android.models.IDAppsResponse;
import com.calrerel.android.models.IDBookcaseResponse;
import com.calrerel.android.models.IDDealResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JSONUtil extends com.calrerel.common.util.JSONUtil {

	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		// Runs once at class load, before any method uses the mapper, so JSON fields the model
		// classes lack are ignored instead of failing the parse.
		mapper.configure( DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
    private static final String LOW_RES = ".low.png";
	
	public static boolean extractBookcases(String body, Top10Session session) {
		boolean success = false;

		try {
			// The session is only updated when parsing succeeds; on failure it keeps its previous
			// bookcase response.
			session.setBookcaseResponse(mapper.readValue(
					body, IDBookcaseResponse.class));
			success = true;
		} catch(Exception e) {
			Log.e(TAG, "Error extracting bookcase", e);
		}
		return success;
	}

	public static boolean isValidResponse(String response) {
		// we will set success to true when "success": true exists in the response
		boolean success = false;

		try {
			if(response != null) {
				// Plain text match needing exactly one space after the colon: {"success": true}
				// passes, {"success":true} does not. Null gives false.
				success = response.contains("\"success\": true");
			}
		} catch(Exception e) {
			Log.e(TAG, "Error testing JSON response validity",e);
		}

		return success;
	}

	public static Deal extractDeal(String response, Top10Session session) {
		Deal deal = null;

		try{
			IDDealResponse res = mapper.readValue(
					response, IDDealResponse.class);

			// A successful response whose deal is null makes setComplete throw, which is caught
			// and yields null.
			if(res.isSuccess()) {
				deal =  res.getDeal();
				deal.setComplete(true);
			}
		}catch(Exception e){
			Log.e(TAG,"Error extracting deal",e);
		}

		return deal;
	}

    /**
     * Mutates the thumbnail maps in place and is not idempotent: each call appends the suffix
     * again. Entry order is kept, and a null deal or media list is returned untouched.
     */
    public static Deal santizeDeal(Deal deal) {
        if(deal != null) {
            List<Map<?,?>> media     = deal.getMedia();
            List<Map<?, ?>> new_media = new ArrayList<Map<?,?>>();
            if(media != null) {
                for(Map<?, ?> m: media) {
                    try {
                        // Boolean.valueOf is true only for the text "true"; a missing is_primary
                        // or thumbnail throws NullPointerException, caught below so the entry is
                        // kept. Other exceptions, such as a thumbnail that is not a map, are not
                        // caught.
                        if(Boolean.valueOf(m.get("is_primary").toString().toLowerCase())){
                            @SuppressWarnings("unchecked")
                            Map<String, String> thumbnail = (Map<String, String>)m.get("thumbnail");
                            if(thumbnail.size() > 0) {
                                String source_url = thumbnail.get("source_url");
                                if(source_url != null && source_url.length() > 0) {
                                    // For example "a/pic.jpg" becomes "a/pic.jpg.low.png"; an
                                    // empty or absent value is left alone.
                                    source_url += LOW_RES;
                                    thumbnail.put("source_url", source_url);
                                }
                            }
                            ((Map) m).put("thumbnail", thumbnail);
                        }
                        new_media.add(m);
                    }catch(NullPointerException e){
                        new_media.add(m);
                    }
                }
                deal.setMedia(new_media);
            }
        }
        return deal;
    }

	public static List<Deal> extractTagDealList(String response, Top10Session session){
		List<Deal> list = null;

		try{
			IDAppsResponse res = mapper.readValue(
					response, IDAppsResponse.class);
			if(res.isSuccess()) {
				// A null getApps() throws here and is caught, so the method returns null.
				list = res.getApps().getAllDeals();
			}
		}catch(Exception e){
			Log.e(TAG,"Error extracting tagged deals", e);
		}

		return list;
	}
}
