/*
 * Runs the app under Robolectric with native graphics: it points the app at a freshly started stub
 * server through the blogo.server property and builds MainActivity. It advances the main looper
 * until a visible ListView has rows, and a little longer after that. It then prints the visible
 * texts and list sizes and draws the decor view to a PNG.
 */
package com.calrolin.blogo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (see README): launches MainActivity against the stub server, lets the home
 * screen load, prints what it shows and writes a screenshot to target/blogo-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(0);
		System.setProperty("blogo.server", server.getBaseURL());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// Up to 500 rounds, roughly 10 s of real time. The loop ends early once hasRows finds rows
		// and never fails, so an empty screen still gets printed and drawn.
		for (int i = 0; i < 500 && !hasRows(root); i++)
			waitAMoment();
		// the covers come from the server a moment later
		for (int i = 0; i < 100; i++)
			waitAMoment();
		System.out.println("Blogo shows:");
		print(root, "  ");
		// The root must be laid out, because createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/blogo-home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/blogo-home.png");
		// Skipped if any step above throws, as there is no finally.
		server.stop();
	}

	private static void waitAMoment() throws InterruptedException {
		// Advances the looper clock by 20 ms and runs the tasks that fall due; the real sleep lets
		// background threads catch up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Thread.sleep(20);
	}

	private static boolean hasRows(View view) {
		if (view instanceof ListView)
			return view.isShown() && ((ListView) view).getChildCount() > 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasRows(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	private static void print(View view, String indent) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		// getCount is the adapter's item count, which can exceed the row views printed below, one
		// level deeper.
		if (view instanceof ListView)
			System.out.println(indent + "list of " + ((ListView) view).getCount() + " rows:");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), view instanceof ListView ? indent + "  " : indent);
	}
}
