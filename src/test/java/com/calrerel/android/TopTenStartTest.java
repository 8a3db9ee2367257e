package com.calrerel.android;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.calrerel.android.activities.TopTenActivity_original;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class TopTenStartTest extends AppTest {
	@Test
	public void firstStartFetchesListsAndShowsGrid() throws Exception {
		ShadowLog.stream = System.out;
		content("Rock Apps", "orange", "\"tag_apps\": \"top10\", \"tag_related\": \"related\"");
		deal("d1", "First", "com.one", "\"top10\"");
		deal("d2", "Second", "com.two", "\"top10\"");
		deal("d3", "Third", "com.three", "\"related\"");
		final TopTenActivity_original a = Robolectric.buildActivity(TopTenActivity_original.class).setup().get();
		assertEquals("Top 10 Apps", ((TextView) a.findViewById(R.id.app_name_phone)).getText().toString());
		final GridView grid = (GridView) a.findViewById(R.id.top_ten_collection_phone);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_ten_phone).getVisibility());
		Gallery gallery = (Gallery) a.findViewById(R.id.related_collections_phone);
		assertEquals(1, gallery.getAdapter().getCount());
	}
}
