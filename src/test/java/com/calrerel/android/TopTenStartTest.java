package com.calrerel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.calrerel.android.activities.TopTenActivity_original;
import com.calrerel.android.dialogs.DealItemDialog;
import com.calrerel.common.util.ContentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TopTenStartTest extends AppTest {
	/**
	 * JSON members spliced into a content document's data object, naming the tag used for the
	 * top-ten grid and the one for the related gallery.
	 */
	private static final String TAGS = "\"tag_apps\": \"top10\", \"tag_related\": \"related\"";

	/**
	 * Counts only cells whose title text is non-empty, because the grid always offers placeholder
	 * cells. With two top10 deals the adapter reports 10 cells, so this returns 2.
	 */
	private static int countDeals(GridView grid) {
		int real = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh cell for each position.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.title_phone)).getText().length() > 0) real++;
		}
		return real;
	}

	/** The launcher shortcuts asked for so far. */
	private static List<Intent> shortcuts() {
		List<Intent> found = new ArrayList<>();
		// Robolectric keeps every broadcast sent by the application during the test, so this list
		// grows across both starts of a test.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) found.add(i);
		}
		return found;
	}

	private static int backgroundOf(View view) {
		// Gives the drawable resource the background was inflated from, so it can be compared with
		// R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void firstStartFetchesThenLaterStartUsesStoredContentAndCachedLists() throws Exception {
		content("Rock Apps", "orange", TAGS);
		deal("d1", "First", "com.one", "\"top10\"");
		deal("d2", "Second", "com.two", "\"top10\"");
		deal("d3", "Third", "com.three", "\"related\"");
		ActivityController<TopTenActivity_original> controller = start(TopTenActivity_original.class);
		final TopTenActivity_original a = controller.get();
		// Layout 0 is the one whose views carry the _phone ids looked up below.
		assertEquals(0, Top10Session.getDevice_layout());
		assertEquals("Top 10 Apps", ((TextView) a.findViewById(R.id.app_name_phone)).getText().toString());
		// No content has been stored yet, so the mediumblue drawable is expected here; the second
		// start expects the orange drawable that matches the stored content's colour.
		assertEquals(R.drawable.mediumblue_center_phone, backgroundOf(a.findViewById(R.id.layout_center_phone)));
		for (int id : new int[] { R.id.about_phone, R.id.feedback_phone, R.id.share_phone }) {
			assertTrue(a.findViewById(id).hasOnClickListeners());
		}
		// Exactly one launcher shortcut request, pointing at the anonymous login activity.
		assertEquals(1, shortcuts().size());
		Intent shortcut = shortcuts().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.calrerel.common.activities.AnonymousLogin", shortcut.getComponent().getClassName());
		// welcome screens while the icons download, then the grid and the gallery
		waitFor(() -> a.findViewById(R.id.welcome_phone).getVisibility() == View.VISIBLE);
		final GridView grid = (GridView) a.findViewById(R.id.top_ten_collection_phone);
		// Both conditions are needed: the adapter can be set before the welcome view is hidden.
		waitFor(() -> grid.getAdapter() != null && a.findViewById(R.id.welcome_phone).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_ten_phone).getVisibility());
		assertEquals(10, grid.getAdapter().getCount());
		// Only d1 and d2 carry the top10 tag; d3 goes to the related gallery, which therefore has
		// one item.
		assertEquals(2, countDeals(grid));
		assertEquals(1, ((Gallery) a.findViewById(R.id.related_collections_phone)).getAdapter().getCount());
		// the served content is stored for the next start
		waitFor(() -> "Rock Apps".equals(ContentUtil.getMobileContent(a, ContentUtil.AppType.TOPTEN).name));
		controller.pause().stop().destroy();

		// With no deal files left, the server answers tag_deals with empty shelves, so the two
		// deals counted on the second start can only come from cached lists.
		for (File f : new File(data, "deals").listFiles()) f.delete();
		final TopTenActivity_original b = start(TopTenActivity_original.class).get();
		assertEquals("Rock Apps", ((TextView) b.findViewById(R.id.app_name_phone)).getText().toString());
		// Still one request, so the second start does not ask for the shortcut again.
		assertEquals(1, shortcuts().size());
		assertEquals(R.drawable.orange_center_phone, backgroundOf(b.findViewById(R.id.layout_center_phone)));
		final GridView cached = (GridView) b.findViewById(R.id.top_ten_collection_phone);
		waitFor(() -> cached.getAdapter() != null);
		assertEquals(2, countDeals(cached));
		assertEquals(1, ((Gallery) b.findViewById(R.id.related_collections_phone)).getAdapter().getCount());
	}

	@Test
	public void wideLowDensityScreenGetsTabletLayout() throws Exception {
		// The same dp size at mdpi gives the tablet layout (1) and at xhdpi the phone layout (0).
		RuntimeEnvironment.setQualifiers("w1400dp-h900dp-mdpi");
		TopTenActivity_original a = start(TopTenActivity_original.class).get();
		assertEquals(1, Top10Session.getDevice_layout());
		assertEquals("Ten apps picked for you.", ((TextView) a.findViewById(R.id.description)).getText().toString());
		// The ad slot's first child is the stubbed ad view, whose text is "Ad".
		assertEquals("Ad", ((TextView) ((ViewGroup) a.findViewById(R.id.layout_ad)).getChildAt(0)).getText().toString());
		assertEquals(R.drawable.mediumblue_center, backgroundOf(a.findViewById(R.id.layout_center)));

		RuntimeEnvironment.setQualifiers("w1400dp-h900dp-xhdpi");
		a = start(TopTenActivity_original.class).get();
		assertEquals(0, Top10Session.getDevice_layout());
		assertNotNull(a.findViewById(R.id.top_ten_collection_phone));
	}

	@Test
	public void dealDetailsComeFromServerThenFromFile() throws Exception {
		deal("d7", "Seventh", "com.seven", "\"top10\"");
		final TopTenActivity_original a = start(TopTenActivity_original.class).get();
		waitFor(() -> ((GridView) a.findViewById(R.id.top_ten_collection_phone)).getAdapter() != null);
		DealItemDialog.showDialog(a, "tag", "d7");
		final Dialog dialog = dealDialog();
		// While the deal is fetched, a progress dialog is the latest one shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> "Seventh".equals(((TextView) dialog.findViewById(R.id.title_phone)).getText().toString()));
		assertEquals("Best app d7", ((TextView) dialog.findViewById(R.id.description_phone)).getText().toString());
		assertTrue(new File(a.getFilesDir(), "d7").exists());

		// With the server stopped, the second dialog can only fill in from the file d7 written by
		// the first one.
		server.stop();
		DealItemDialog.showDialog(a, "tag", "d7");
		Dialog again = dealDialog();
		// Running the main looper's pending work is enough here, with no wait for a network
		// answer.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Maker d7", ((TextView) again.findViewById(R.id.publisher_phone)).getText().toString());
	}

	@Test
	public void storedDefaultTemplateGetsTheDefaultDrawablesOnAPhone() throws Exception {
		// Stores content with the default template before the start.
		ContentUtil.putMobileContent(RuntimeEnvironment.getApplication(), ContentUtil.AppType.TOPTEN,
				"{\"success\": true, \"name\": \"Plain\", \"ui_template\": \"default\", \"data\": {" + TAGS + "}}");
		TopTenActivity_original a = start(TopTenActivity_original.class).get();
		assertEquals(R.drawable.background_center, backgroundOf(a.findViewById(R.id.layout_center_phone)));
		assertEquals(R.drawable.background_bottom, backgroundOf(a.findViewById(R.id.footer_phone)));
	}

	@Test
	public void listsThatArriveAfterTheScreenClosedAreDropped() throws Exception {
		// Copy-on-write because the handler adds from pool threads while the test thread reads.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			deal("d8", "Eighth", "com.eight", "\"top10\"");
			server.latencyMillis = 1000; // the lists answer after the screen has closed
			ActivityController<TopTenActivity_original> c = start(TopTenActivity_original.class);
			ExecutorService pool = ((Top10Session) RuntimeEnvironment.getApplication()).getThreadPoolExecutor();
			c.pause().stop().destroy();
			// This becomes true only once the pool has been shut down, so destroying the screen
			// must shut it down, or the test waits 30 seconds and fails.
			assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
			Thread.sleep(200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with an empty list puts any crashes into the failure message.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/**
	 * Returns the last shown dialog that has a title view, which skips the progress dialog, or
	 * null when none has one.
	 */
	private static Dialog dealDialog() {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.title_phone) != null) found = d;
		}
		return found;
	}
}
