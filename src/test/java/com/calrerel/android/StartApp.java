package com.calrerel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calrerel.android.activities.TopTenActivity_fanapp_main;
import com.calrerel.android.activities.TopTenActivity_original;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start: runs each launcher activity twice (a first start, then a later one that uses the
 * stored content) against the stand-in server on the data folder -Dstart.data (default example/),
 * prints what each screen shows and saves it as target/screens/NAME.png.
 * mvn -B test -Dtest=StartApp [-Dstart.data=FOLDER]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void topTen() throws Exception {
		run(TopTenActivity_original.class, "topten");
	}

	@Test
	public void fan() throws Exception {
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-mdpi");
		run(TopTenActivity_fanapp_main.class, "fan");
	}

	private void run(Class<? extends Activity> launcher, String name) throws Exception {
		server.stop();
		server = new StandInServer(new File(System.getProperty("start.data", "example")), 0);
		server.useAsProxy();
		// answers take as long as over a network, so that none comes before the screen has started
		server.latencyMillis = 300;
		for (String start : new String[] { "first", "later" }) {
			// each start is a new process (start() drops the deal lists); on a later start the user is no longer new
			Top10Session.setIsNewUser(start.equals("first") && Top10Session.isNewUser());
			ActivityController<? extends Activity> controller = start(launcher);
			final Activity activity = controller.get();
			final View root = activity.getWindow().getDecorView();
			// the screen has settled when no view says "Loading..." and the welcome screens are gone
			final boolean topTen = activity.findViewById(R.id.top_ten_phone) != null;
			waitFor(() -> !shows(root, "Loading...")
					&& activity.findViewById(topTen ? R.id.top_ten_phone : R.id.top_ten_fanapp_phone).getVisibility() == View.VISIBLE
					&& activity.findViewById(topTen ? R.id.welcome_phone : R.id.welcome_fanapp_phone).getVisibility() != View.VISIBLE);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("== " + name + ", " + start + " start:");
			print(root, "");
			File png = new File("target/screens/" + name + "-" + start + ".png");
			png.getParentFile().mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream os = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("   (picture: " + png + ")");
			controller.pause().stop().destroy();
		}
	}

	private static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** Prints the visible texts, and how many items each list or row holds. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			System.out.println(indent + view.getClass().getSimpleName() + " of " + ((AdapterView<?>) view).getAdapter().getCount());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int items = 0;
			for (int i = 0; i < group.getChildCount(); i++) {
				items += group.getChildAt(i) instanceof TextView ? 0 : 1;
			}
			if (group.getParent() instanceof android.widget.HorizontalScrollView) {
				System.out.println(indent + "row of " + items + " items");
			}
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + " ");
			}
		}
	}
}
