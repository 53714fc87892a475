package com.facebook;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3.x Session: Facebook sign-in can't be had here. A session opens
 * only for an account that a test hands in with {@link #setStandInAccount}; otherwise opening
 * fails with a message.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static String[] standInAccount;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	String userID, userName;

	public Session(Context context) {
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
	}
}
