/*
 * Drives the whole app under Robolectric against the stub server, checking how comments are read,
 * expanded, closed and posted, and how login and logout work from the comment box and from
 * settings. Each test starts from reset in-memory state and tears the activity down afterward. The
 * helpers open post 101's comments from the home list, type and send a comment, and seed comments
 * over HTTP. They also switch between MainActivity and LoginActivity by pausing one controller and
 * building the other. Requests finish on background threads, so results are awaited with waitFor
 * rather than asserted at once.
 */
package com.calrolin.blogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.fragments.PostDetailPagerFragment;
import com.calrolin.blogo.ws.model.User;
import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.blogo.blogo.R;

/** Reading and posting comments, logging in (site or Facebook) and out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsLoginTest extends AppTestCase {

	/**
	 * Long enough to need more than two lines, so its row is cut with an ellipsis and shows the
	 * expand icon.
	 */
	private static final String LONG = "Ho provato il tablet per due settimane e devo dire che lo schermo e' ottimo, "
			+ "la batteria regge una giornata intera, il peso e' contenuto ma il prezzo resta alto per quello che offre. "
			+ "Consiglierei di aspettare i saldi prima di comprarlo, oppure di guardare il modello dell'anno scorso.";

	@Before
	public void fresh() {
		// The data cache singleton and the Facebook session are static, so they outlive the
		// activity and would leak from one test into the next without this reset.
		newProcess();
		// Clears recorded toasts so that waitForToast matches only toasts raised by this test.
		ShadowToast.reset();
		skipWalkthroughs();
	}

	@After
	public void closeApp() {
		// controller is still null if the test never launched the app.
		if (controller != null)
			controller.pause().stop().destroy();
		newProcess();
	}

	/** What a new start of the app finds: no DataCacheManager, no Facebook session in memory. */
	private void newProcess() {
		// With the singleton dropped, the next getInstance builds a new one, which is what the
		// restart test uses to check that a user comes back from stored data.
		ReflectionHelpers.setStaticField(DataCacheManager.class, "instance", null);
		Session.setActiveSession(null);
		Session.setStandInAccount(null, null, null);
		activity = null;
	}

	/** Opens post 101 ("Il nuovo tablet", two comments) from the home list, then its comments. */
	private void openComments() {
		if (activity == null)
			launch();
		ListView home = visibleList(R.id.channel_list_view);
		View row = shownText("Il nuovo tablet");
		// Climbs from the matched TextView to the list's direct child, because performItemClick
		// needs the row view itself.
		while (row.getParent() != home)
			row = (View) row.getParent();
		// indexOfChild counts only the rows on screen, so the first visible position is added to
		// get the adapter position.
		home.performItemClick(row, home.getFirstVisiblePosition() + home.indexOfChild(row), 0);
		// The comment button is clicked only once it is shown and enabled, so the click acts on a
		// loaded post.
		waitFor("post bar", () -> { View b = root().findViewById(R.id.post_detail_comment_button); return b != null && b.isShown() && b.isEnabled(); });
		root().findViewById(R.id.post_detail_comment_button).performClick();
		waitFor("comments", () -> visibleList(R.id.comments_list_view) != null);
	}

	private String headerCount() {
		return ((TextView) root().findViewById(R.id.num_comment_label)).getText().toString();
	}

	/** The comment row's text view showing this, or null. */
	private View listText(String text) {
		// Matches the whole text exactly, unlike shownText, so a user name does not also match
		// inside a longer comment.
		return find(root().findViewById(R.id.comments_list_view), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
	}

	private void addComment(String text) {
		((EditText) root().findViewById(R.id.add_comment_field)).setText(text);
		root().findViewById(R.id.add_comment_button).performClick();
	}

	private void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The login screen the app just started; MainActivity goes to the background meanwhile. */
	private LoginActivity loginScreen() {
		// Sending a comment with no user starts LoginActivity; Robolectric only records the
		// intent, so the test builds that activity itself from the same intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing and stopping MainActivity puts it in the background, so the restart and resume
		// in backFromLogin replay a real return to it.
		controller.pause().stop();
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private void logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Finishes the login screen with this user (or none) and brings MainActivity back. */
	private void backFromLogin(LoginActivity login, String username, String password) {
		if (username != null)
			logIn(login, username, password);
		else
			login.finish();
		// Polls isFinishing because a credential login only finishes after the server replies on
		// another thread.
		waitFor("login screen closes", login::isFinishing);
		// After this return the tests expect the pending comment to go out with whatever user the
		// login screen left.
		controller.restart().resume();
		idle();
	}

	private void seedComment(int postID, String text) throws Exception {
		// Posts form fields straight to the stub server's comments endpoint, bypassing the UI, so
		// a test can start with an extra comment on a post.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseURL() + "/comments").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("post_id=" + postID + "&fb_user_id=7&fb_access_token=t&content=" + URLEncoder.encode(text, "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for the reply, so the seed is in place
		// before the UI is opened.
		assertEquals(200, c.getResponseCode());
	}

	private SharedPreferences prefs() {
		return context().getSharedPreferences(DataCacheManager.USER_PREFS_NAME, 0);
	}

	@Test
	public void readExpandAndCloseComments() throws Exception {
		// Together with the two stubbed comments this makes three on post 101, and this one comes
		// first as the newest.
		seedComment(101, LONG);
		openComments();
		assertEquals("3", headerCount());
		assertNotNull(shownText("Marco"));
		assertNotNull(shownText("Quanto dura la batteria?"));
		ListView list = visibleList(R.id.comments_list_view);
		// the newest comment comes first: cut to two lines with the expand icon; a tap opens it whole, another cuts it
		TextView text = (TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.comment_text)).getChildAt(0);
		ImageView icon = (ImageView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.expand_collapse_image)).getChildAt(0);
		// The cut is made only after the row is measured, so the test polls for the expand icon
		// instead of asserting at once.
		waitFor("long comment cut", () -> icon.getVisibility() == View.VISIBLE);
		assertTrue(text.getText().toString().endsWith("\u2026"));
		// A tap toggles the row; idle lets the list redraw before the text and icon are checked.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals(LONG, text.getText().toString());
		assertEquals(R.drawable.collapse_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertTrue(text.getText().toString().endsWith("\u2026"));
		assertEquals(R.drawable.expand_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Checks both ways of closing the list, its close button and Back, and that Back leaves
		// the post pager in place.
		root().findViewById(R.id.close_button).performClick();
		waitFor("list closed by its button", () -> fragment("comment_list") == null);
		root().findViewById(R.id.post_detail_comment_button).performClick();
		waitFor("comments again", () -> visibleList(R.id.comments_list_view) != null);
		activity.onBackPressed();
		waitFor("list closed by Back", () -> fragment("comment_list") == null);
		assertNotNull(fragment("post_pager"));
	}

	@Test
	public void postCommentLoggingInFirst() {
		openComments();
		// Whitespace-only text is refused as empty before any login is asked for.
		addComment("  ");
		waitForToast(context().getString(R.string.empty_comment_error));
		addComment("Lo compro subito");
		LoginActivity login = loginScreen();
		// An empty password is caught locally and a wrong one by the server; in both cases the
		// login button stays enabled for another try.
		logIn(login, "mario", "");
		waitForToast(context().getString(R.string.empty_login_error));
		logIn(login, "mario", "sbagliata");
		waitForToast("Nome utente o password non corretti");
		assertTrue(login.findViewById(R.id.login_button).isEnabled());
		// No Facebook account is set in this test, so this attempt fails with a toast and the
		// login screen stays open.
		login.findViewById(R.id.facebook_login_button).performClick();
		waitForToast("Accesso con Facebook non disponibile");
		assertFalse(login.isFinishing());
		backFromLogin(login, "mario", "blogo2015");

		// nonce, then the comment; then the list reloads with it on top
		waitFor("new comment", () -> listText("Lo compro subito") != null);
		assertNotNull(listText("mario"));
		assertEquals("", ((EditText) root().findViewById(R.id.add_comment_field)).getText().toString());
		// Still 3: the two stubbed comments plus this one, as nothing was seeded here.
		assertEquals("3", headerCount());
		// The new count must also reach the pager's current post and the comment button label, not
		// only the list header.
		assertEquals(3, ((PostDetailPagerFragment) fragment("post_pager")).getCurrentPost().getCommentsCount());
		assertEquals("3", ((TextView) root().findViewById(R.id.post_detail_comment_button_label)).getText().toString());
		assertEquals(View.VISIBLE, root().findViewById(R.id.add_comment_button).getVisibility());
	}

	@Test
	public void facebookUserCommentsDirectlyAlsoAfterRestart() {
		// Gives the Facebook session an account, so the Facebook button on the login screen
		// succeeds.
		Session.setStandInAccount("4242", "Anna Rossi", "fb-token");
		openComments();
		addComment("Bel tablet");
		LoginActivity login = loginScreen();
		login.findViewById(R.id.facebook_login_button).performClick();
		// The Facebook login has already set a user, so leaving the screen without site
		// credentials still sends the pending comment.
		backFromLogin(login, null, null);
		waitFor("new comment", () -> listText("Bel tablet") != null);
		assertNotNull(listText("Utente Facebook"));
		assertEquals("3", headerCount());

		// a new start restores the stored Facebook user, who still comments without logging in
		controller.pause().stop().destroy();
		// After this reset the Facebook user can only come from stored data, which the assertions
		// below check.
		newProcess();
		openComments();
		User user = DataCacheManager.getInstance().getLoggedUser();
		assertEquals("4242", user.getFbUserID());
		assertEquals("Anna Rossi", user.getUsername());
		addComment("Ancora io");
		waitFor("second comment", () -> listText("Ancora io") != null);
		assertEquals("4", headerCount());
	}

	@Test
	public void refusedOrAbandonedCommentIsNotSent() throws Exception {
		openComments();
		// no login: back from the login screen with nobody logged in sends nothing
		addComment("Senza login");
		// Leaving the login screen with nobody logged in drops the comment, and the send button
		// stays available.
		backFromLogin(loginScreen(), null, null);
		assertNull(DataCacheManager.getInstance().getLoggedUser());
		assertEquals(View.VISIBLE, root().findViewById(R.id.add_comment_button).getVisibility());

		// a user whose server session is gone: the server's refusal shows and the field keeps the text
		User stale = new User();
		stale.setUsername("mario");
		stale.setPassword("blogo2015");
		// Set straight into the cache without a login request, so the app holds credentials but no
		// login cookies.
		DataCacheManager.getInstance().setLoggedUser(stale);
		addComment("Senza sessione");
		waitForToast("Devi effettuare il login per commentare");
		// A refused comment stays in the field, and the count stays at the two stubbed comments.
		assertEquals("Senza sessione", ((EditText) root().findViewById(R.id.add_comment_field)).getText().toString());
		assertTrue(root().findViewById(R.id.add_comment_button).isEnabled());
		assertEquals("2", headerCount());
		// a resume doesn't send the refused comment again
		controller.pause().resume();
		assertTrue(root().findViewById(R.id.add_comment_button).isEnabled());

		// a blog that doesn't answer yet: a resume meanwhile sends nothing more, its failure after the list closed is let be
		Socket first;
		try (ServerSocket silent = new ServerSocket(0)) {
			// Points the fragment's send target at a local socket that accepts but never answers,
			// so the send stays in flight.
			ReflectionHelpers.setField(fragment("comment_list"), "postBlogDomain", "localhost:" + silent.getLocalPort());
			silent.setSoTimeout(10000);
			addComment("Una volta sola");
			first = silent.accept();
			controller.pause().resume();
			silent.setSoTimeout(1000);
			// Another connection within a second would mean the resume sent the comment again; the
			// expected outcome is the timeout.
			try {
				silent.accept();
				fail("sent again on resume");
			} catch (SocketTimeoutException once) {
			}
			root().findViewById(R.id.close_button).performClick();
			waitFor("list closed", () -> fragment("comment_list") == null);
		}
		first.close();
		// Waits for the background task to end, then idles so its late failure callback runs
		// inside this test after the fragment is gone.
		waitFor("the failed send", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		idle();
	}

	@Test
	public void storedUserLogsInAgainAtStart() {
		// Saved site credentials in the user prefs are what make the app log in again at launch.
		prefs().edit().putString("username", "mario").putString("password", "blogo2015").commit();
		launch();
		waitFor("login again", () -> DataCacheManager.getInstance().getLoggedUser() != null);
		assertNotNull(DataCacheManager.getInstance().getLoginCookies());
		assertNotNull(DataCacheManager.getInstance().getLoggedUser().getAvatarURL());
		// with its session cookie a comment goes through nonce → send at once
		openComments();
		addComment("Di nuovo qui");
		waitFor("new comment", () -> listText("Di nuovo qui") != null);
	}

	private View openSettings() {
		root().findViewById(R.id.nav_menu_button).performClick();
		waitFor("settings icon", () -> root().findViewById(R.id.nav_settings_button).isEnabled());
		root().findViewById(R.id.nav_settings_button).performClick();
		waitFor("settings", () -> fragment("settings") != null && fragment("settings").getView() != null
				&& fragment("settings").getView().isShown());
		return fragment("settings").getView();
	}

	@Test
	public void logInAndOutFromSettings() {
		launch();
		View settings = openSettings();
		// One button logs in when nobody is logged in and logs out otherwise; which container is
		// shown tells the state.
		assertTrue(settings.findViewById(R.id.settings_login_container).isShown());
		settings.findViewById(R.id.settings_login_button).performClick();
		backFromLogin(loginScreen(), "mario", "blogo2015");
		assertTrue(settings.findViewById(R.id.settings_account_container).isShown());
		assertEquals("mario", ((TextView) settings.findViewById(R.id.settings_account_name)).getText().toString());
		assertTrue(settings.findViewById(R.id.settings_account_image).isShown());
		assertEquals("mario", prefs().getString("username", null));

		settings.findViewById(R.id.settings_login_button).performClick();
		// Logout is checked without waiting, so the cached user and the stored name must already
		// be cleared after the click.
		assertNull(DataCacheManager.getInstance().getLoggedUser());
		assertNull(prefs().getString("username", null));
		assertTrue(settings.findViewById(R.id.settings_login_container).isShown());

		Session.setStandInAccount("4242", "Anna Rossi", "fb-token");
		settings.findViewById(R.id.settings_login_button).performClick();
		LoginActivity login = loginScreen();
		login.findViewById(R.id.facebook_login_button).performClick();
		backFromLogin(login, null, null);
		assertEquals("Anna Rossi", ((TextView) settings.findViewById(R.id.settings_account_name)).getText().toString());
		ProfilePictureView picture = (ProfilePictureView) settings.findViewById(R.id.settings_facebook_account_image);
		assertTrue(picture.isShown());
		// A Facebook user's picture comes from the profile view keyed by the account ID rather
		// than from an avatar URL.
		assertEquals("4242", picture.getProfileId());
		settings.findViewById(R.id.settings_login_button).performClick();
		// Logging out a Facebook user also closes the active session and drops the stored ID.
		assertFalse(Session.getActiveSession().isOpened());
		assertNull(prefs().getString("fb_user_id", null));
	}
}
