/*
 * Sends app analytics events both to Flurry and to a REST endpoint, using device and user
 * identifiers held in static fields. initialize must run first: it fills appName, flurryApiKey,
 * userId and deviceId and sets ran. Until then every public logging method except
 * sendRestLocationData throws a RuntimeException. Each logging method goes through
 * logAnalyticsEvent, which builds one parameter map, passes it to Flurry and to logRestEvent, and
 * writes it to the debug log; the REST side adds a URL entry and hands the map to an
 * AsyncRestRequest.
 */
package com.calrerel.common;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.calrerel.common.helpers.ServerHelper;
import com.calrerel.common.model.User;
import com.calrerel.common.session.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {
	
	private static final String TAG = "IDAnalytics";
	
	private static String appName;
	private static String deviceId;
	private static String userId;
	private static String flurryApiKey;

	/**
	 * Set true only at the end of initialize, so an exception partway through leaves it false and
	 * later logging calls keep throwing.
	 */
	public static boolean ran = false;

	
	/**
	 * Initializes the logger; must be called before any event is logged.
	 * @param app_name
	 * @param flurry_api_key
	 */
	
	public static void initialize(Context context, String app_name, String flurry_api_key) {
		// Cleared first so that a repeated initialize never keeps a user id from an earlier call
		// when the session has no user.
		deviceId = null;
		userId = null;
		
		// A null app_name or flurry_api_key makes new String throw a NullPointerException before
		// ran is set.
		appName = new String(app_name);
		flurryApiKey = new String(flurry_api_key);
		
		// The application context must be a Session; otherwise this cast throws
		// ClassCastException.
		Session session = (Session)context.getApplicationContext();
		if (session != null) {
			User user = session.get_user();
			if (user != null ) {
				userId = new String(user.id);
			}
		}
		
		// Falls back to DeviceUtils only when ServerHelper yields null.
		deviceId = ServerHelper.getDeviceId(context);
		if (deviceId == null) {
			deviceId = new String(DeviceUtils.getDeviceId(context));
		}
		
		ran = true;
	}
	
	private static String getServerLoggingUrl(final String game)
	{
		final String url = "https://www.analytics.example/api/alog/" + game;
		return url;
	}
	
	private static String getDataString(HashMap<String,String> parameters)
	{
		// Joins the entries as key=value pairs separated by '&' in HashMap iteration order, so
		// {a=1, b=2} may give 'a=1&b=2'. Keys and values are appended as they are, and a null or
		// empty map gives "".
		StringBuilder rv = new StringBuilder();
		if (parameters != null)
		{
			for (Map.Entry<String,String> entry : parameters.entrySet())
			{
				if (rv.length() > 0)
				{
					rv.append("&");
				}
				String key = entry.getKey();
				String value = entry.getValue();
				rv.append(key + "=" + value);
			}
		}
		return rv.toString();
	}
	
	/**
	 * Reads in 5000-char chunks until the end of the stream. An IOException during reading ends
	 * the loop and returns the text read so far, and the reader is closed either way.
	 */
	private static String read(InputStream in) throws IOException
	{
	    InputStreamReader input = new InputStreamReader(in, "UTF-8");
	    final char[] buffer = new char[5000];
	    StringBuilder output = new StringBuilder(5000);
	    try
	    {
	        int read = input.read(buffer, 0, buffer.length);
	        while (read != -1)
	        {
	            output.append(buffer, 0, read);
	            read = input.read(buffer, 0, buffer.length);
	        }
	    }
	    catch (IOException e)
	    {
	    }
	    finally
	    {
	        input.close();
	    }
	    return output.toString();
	}
	
	/*
	 * 
	 * @param eventname - the logged event name
	 * @param key - the key for the logged event
	 * @param value - the value for the logged event
	 */
	private static void logAnalyticsEvent(String eventname, String key, String value) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			// The event key/value is put first, so a key of 'did' or 'user_id' is overwritten by
			// the identifiers put after it.
			params.put(key,  value);
			params.put("did",deviceId);
			params.put("user_id",userId);

			FlurryAgent.logEvent(eventname,params);
			// logRestEvent adds a 'URL' entry to this same map, so the debug line below includes
			// it.
			logRestEvent(eventname,params);
			String logString = eventname + ":" + params.toString();
			Log.d(TAG,logString);
		} catch (Exception ex) {
			Log.d(TAG,eventname,ex);
		}
	}
	
	private static String logRestEvent(final String event, HashMap<String,String> parameters) {

		// The URL path is the base URL, then appName, then the event. Every shown caller except
		// logEvent passes appName as the event as well, so appName 'top10' ends the URL with
		// 'top10/top10'.
		final String url = getServerLoggingUrl(appName) + "/" + event;
		
		parameters.put( "URL", url );
		
		new AsyncRestRequest().execute( parameters );
		
		// Always returns ""; the request result is not waited for here.
		return "";
	}
	
	public static void onAppStarted(Context callingclass, String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		// The Flurry session is started with the key stored by initialize before the 'oncreate'
		// event is logged.
		FlurryAgent.onStartSession(callingclass, flurryApiKey);
		FlurryAgent.onPageView();
		logAnalyticsEvent(appName,"oncreate",localClassName);
	}
	
	public static void onStartSession(Context callingclass, String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		FlurryAgent.onStartSession(callingclass, flurryApiKey);
		FlurryAgent.onPageView();
		// A null class name still opens the Flurry session and page view, but skips the event.
		if (localClassName != null) {
			logAnalyticsEvent(appName,"start_session",localClassName);
		}
	}
	
	public static void onStop(Context callingclass, String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		// The event is logged before the Flurry session is ended.
		if (localClassName != null) {
			logAnalyticsEvent(appName,"end_session",localClassName);
		}
		FlurryAgent.onEndSession(callingclass);
	}

	public static void onPause(String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"onpause",localClassName);
	}

	
	public static void onResume(String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		
		logAnalyticsEvent(appName,"onresume",localClassName);
	}
	
	public static void logEvent(String activityName, String eventName, String eventValue) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		// activityName is used as the Flurry event name and as the final segment of the REST URL,
		// while eventName becomes the parameter key.
		logAnalyticsEvent(activityName, eventName, eventValue);
	}
	
	public static void logShare(String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"tap_to_tell_friends",localClassName);
	}
	
	public static void logFeedback(String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"tap_to_give_feedback",localClassName);
	}
	
	public static void logAbout(String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"tap_to_view_about_page",localClassName);
	}
	
	public static void logLicense(String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"tap_to_view_license_agreement_from_about",localClassName);
	}
	
	public static void logShareFail(String localClassName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"sharefail",localClassName);
	}
	
	public static void logAppInstalled(String packageName) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"appinstalled",packageName);
	}
	
	public static void onError(String errorTxt) {
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName,"error",errorTxt);
	}
	
	// logs an event of any type with the given detail
	public static void otherEvents(String event_type, String detail){
		if (!ran) {
			throw new RuntimeException("Analytics not initialized");
		}
		logAnalyticsEvent(appName, event_type, detail);
	}
	
	  /**
	   * Unlike the other methods, this does not check ran and builds its own map. user must be
	   * non-null, and a null location from ServerHelper makes toString throw, uncaught here. The
	   * device id comes straight from ServerHelper without the DeviceUtils fallback.
	   */
	  public static void sendRestLocationData(Context context, User user) {
			HashMap<String,String> params = new HashMap<String,String>();
			
			params.put("did", ServerHelper.getDeviceId(context));
			params.put("user_id", user.id);

			String apiName = "uloc";
			String URL = "https://www.analytics.example/api/";
			URL += apiName;
			params.put("URL", URL);
			String loc = ServerHelper.getLocation(context).toString();
			params.put("location",loc);
			Log.d(TAG,"Sending location to server:" + URL + " : " + params);
			new AsyncRestRequest().execute(params);
	    }

}
