package com.calrerel.common.session;

import android.app.Application;
import android.content.SharedPreferences;

import com.calrerel.common.DeviceUtils;
import com.calrerel.common.model.User;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application object shared by the library's helpers. It logs in anonymously on create: the user
 * and the shared secret are made once per install and kept in preferences; the session id is new
 * for each process. The thread pools are made lazily, and made again once they have been shut down.
 */
public class Session extends Application {
	private static final String PREFS = "session";

	private User user;
	private String sharedSecret;
	private String sessionId;
	private ExecutorService threadPoolExecutor;
	private ExecutorService nowThreadPoolExecutor;

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (!prefs.contains("user_id")) {
			prefs.edit().putString("user_id", DeviceUtils.getDeviceId(this))
					.putString("secret", UUID.randomUUID().toString()).commit();
		}
		user = new User();
		user.id = prefs.getString("user_id", null);
		sharedSecret = prefs.getString("secret", null);
		sessionId = UUID.randomUUID().toString();
	}

	public User get_user() {
		return user;
	}

	public String get_session_id() {
		return sessionId;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	/** Queued requests, two at a time. */
	public synchronized ExecutorService getThreadPoolExecutor() {
		if (threadPoolExecutor == null || threadPoolExecutor.isShutdown()) {
			threadPoolExecutor = Executors.newFixedThreadPool(2);
		}
		return threadPoolExecutor;
	}

	/** Requests that start at once, each on its own thread. */
	public synchronized ExecutorService getNowThreadPoolExecutor() {
		if (nowThreadPoolExecutor == null || nowThreadPoolExecutor.isShutdown()) {
			nowThreadPoolExecutor = Executors.newCachedThreadPool();
		}
		return nowThreadPoolExecutor;
	}
}
