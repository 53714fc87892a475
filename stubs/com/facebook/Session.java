package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Facebook SDK 3.x Session: Facebook sign-in can't be had here. A session opens
 * only for an account that a test hands in with {@link #setStandInAccount}; otherwise opening
 * fails with a message. As in the SDK, the token is cached in the app's preferences and a new
 * Session loads it (CREATED_TOKEN_LOADED) until closeAndClearTokenInformation.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static String[] standInAccount;
	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";

	private final SharedPreferences tokenCache;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	String userID, userName;

	public Session(Context context) {
		tokenCache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
		accessToken = tokenCache.getString("token", null);
		if (accessToken != null)
			state = SessionState.CREATED_TOKEN_LOADED;
	}

	/** For tests: the account (id, name, token) that the next sign-in opens. */
	public static void setStandInAccount(String id, String name, String token) {
		standInAccount = id == null ? null : new String[] { id, name, token };
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (standInAccount == null) {
			session.state = SessionState.CLOSED_LOGIN_FAILED;
			callback.call(session, session.state, new Exception("Accesso con Facebook non disponibile"));
		} else {
			session.userID = standInAccount[0];
			session.userName = standInAccount[1];
			session.accessToken = standInAccount[2];
			session.state = SessionState.OPENED;
			session.tokenCache.edit().putString("token", session.accessToken).commit();
			callback.call(session, session.state, null);
		}
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
		tokenCache.edit().remove("token").commit();
	}
}
