package com.facebook;

import com.facebook.model.GraphUser;

/** Stand-in for the Facebook SDK 3.x Request: "me" answers with the open session's account. */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Calls back synchronously, unlike the SDK, which runs the request in the background.
	 */
	public void executeAsync() {
		if (!session.isOpened()) {
			callback.onCompleted(null, new Response());
			return;
		}
		callback.onCompleted(new GraphUser() {
			public String getId() {
				return session.userID;
			}
			public String getName() {
				return session.userName;
			}
		}, new Response());
	}
}
