package com.calrerel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * Base of the tests: a stand-in server on a fresh data folder, set as the JVM's HTTP proxy, and
 * helpers that write its data and wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String PNG = "src/main/res/drawable/app_icon.png";
	protected File data;
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("data").toFile();
		server = new StandInServer(data, 0);
		server.useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void write(String path, String text) throws Exception {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** An image that the image hosts serve at url (http://host/path). */
	protected void image(String url) throws Exception {
		File file = new File(data, "feeds/" + url.substring("http://".length()));
		file.getParentFile().mkdirs();
		Files.copy(new File(PNG).toPath(), file.toPath());
	}

	/** The app server's content for this app: name and template, and the settings given as "key": "value" pairs. */
	protected void content(String name, String template, String settings) throws Exception {
		write("content/com.calrerel.android.json", "{\"success\": true, \"name\": \"" + name + "\", \"description\": \"About " + name
				+ "\", \"publisher\": \"Pub Co\", \"publisher_email\": \"pub@example.com\", \"license_url\": \"http://pub.example/license\", \"ui_template\": \""
				+ template + "\", \"data\": {" + settings + "}}");
	}

	/** A deal with one primary media whose thumbnail is served, tagged with tags. */
	protected void deal(String id, String title, String pkg, String tags) throws Exception {
		String thumb = "http://img.example/" + id + ".png";
		image(thumb);
		write("deals/" + id + ".json", "{\"deal_id\": \"" + id + "\", \"title\": \"" + title + "\", \"description\": \"<b>Best</b> app " + id
				+ "\", \"publisher\": \"Maker " + id + "\", \"pkg_name\": \"" + pkg + "\", \"media\": [{\"is_primary\": true, \"source_url\": \"http://img.example/"
				+ id + "-shot.png\", \"thumbnail\": {\"source_url\": \"" + thumb + "\"}}], \"tags\": [" + tags + "]}");
	}

	/**
	 * Starts an activity as Android would, running its first messages at once (on a device the
	 * main looper runs them before any response can arrive).
	 */
	protected static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
		clearDealLists();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).create().start().postCreate(null).resume();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.visible();
	}

	/** Drops the static deal lists that an earlier start left, as a new process has none. */
	protected static void clearDealLists() {
		Top10Session.setTag_deals(null);
		Top10Session.setTag_deals_related(null);
	}

	/** Runs the main looper, its clock keeping pace with real time, until done answers true (30 s at most). */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
