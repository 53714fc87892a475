package com.calrolin.blogo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.ws.WSManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import it.blogo.blogo.R;

import stubserver.StubServer;

/**
 * The app as its user runs it: the stub server on a free port, MainActivity started against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected StubServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty(WSManager.SERVER_PROPERTY, server.getBaseURL());
		// a new process each time: the data cache of an earlier test points at its stopped server
		ReflectionHelpers.setStaticField(DataCacheManager.class, "instance", null);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(WSManager.SERVER_PROPERTY);
	}

	/** Marks the walkthroughs as seen, so they don't cover the screens. */
	protected void skipWalkthroughs() {
		RuntimeEnvironment.getApplication().getSharedPreferences(DataCacheManager.USER_PREFS_NAME, 0).edit()
				.putBoolean("home", false).putBoolean("menu", false).putBoolean("post", false).commit();
	}

	/** Starts MainActivity and waits until the home channel's posts show. */
	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor("home posts", () -> visibleList(R.id.channel_list_view) != null);
		return activity;
	}

	/** Restarts the stub server on this copy of its data set (see stubData). */
	protected void restartServer(JSONObject data) throws Exception {
		Path file = Files.createTempFile("blogo-data", ".json");
		Files.write(file, data.toString().getBytes("UTF-8"));
		server.stop();
		System.setProperty("blogo.stub.data", file.toString());
		server = StubServer.start(0);
		System.clearProperty("blogo.stub.data");
		System.setProperty(WSManager.SERVER_PROPERTY, server.getBaseURL());
	}

	protected static JSONObject stubData() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")), "UTF-8"));
	}

	/** Opens the main menu with its button and taps this row. */
	protected void clickMenuRow(int row) {
		activity.findViewById(R.id.nav_menu_button).performClick();
		idle();
		ListView menu = (ListView) fragment("menu_fragment").getView().findViewById(R.id.menu_list);
		menu.performItemClick(null, row, 0);
		idle();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds (about 30 s at most). */
	protected void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	protected Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected View root() {
		return activity.getWindow().getDecorView();
	}

	/** The shown list with this id that has rows, or null. */
	protected ListView visibleList(int id) {
		return (ListView) find(root(), v -> v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new Rect())
				&& ((ListView) v).getChildCount() > 0);
	}

	/** The first shown TextView whose text contains this, or null. */
	protected TextView shownText(String text) {
		return (TextView) find(root(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text));
	}

	protected interface ViewTest {
		boolean matches(View view);
	}

	protected static View find(View view, ViewTest test) {
		if (test.matches(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}
}
