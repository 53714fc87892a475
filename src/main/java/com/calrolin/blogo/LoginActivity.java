/*
 * Turns either a username and password or a Facebook identity into a User, stores it through
 * DataCacheManager and finishes the screen. The credential path checks the fields, shows the
 * progress state and calls WSManager.login. That call's listener either passes the returned User
 * to loggedIn, or restores the button and shows the error. The Facebook path opens the active
 * session, asks the Graph API for the current user and builds a User from its name, its id and the
 * session token, without contacting the WSManager server.
 */
package com.calrolin.blogo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.User;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import it.blogo.blogo.R;

/**
 * Logs the user in with username and password, or with Facebook, stores the user in
 * DataCacheManager and closes.
 */
public class LoginActivity extends Activity {
	
	/**
	 * Disabled by showProgress while a login request runs, so a second tap cannot start a parallel
	 * request.
	 */
	private View loginButton;
	private View activityIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		final EditText usernameField = (EditText) findViewById(R.id.login_username);
		final EditText passwordField = (EditText) findViewById(R.id.login_password);
		activityIndicator = findViewById(R.id.login_activity_indicator);
		activityIndicator.setVisibility(View.GONE);
		
		loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String username = usernameField.getText().toString().trim();
				String password = passwordField.getText().toString();
				// Only the username is trimmed, so a password made only of spaces still passes
				// this check.
				if (username.isEmpty() || password.isEmpty()) {
					Toast.makeText(LoginActivity.this, R.string.empty_login_error, Toast.LENGTH_SHORT).show();
					return;
				}
				showProgress(true);
				new WSManager(new WSManagerAdapter() {
					
					@Override
					public void userLoggedIn(User loggedUser) {
						loggedIn(loggedUser);
					}
					
					@Override
					public void requestDidFail(Exception e) {
						showProgress(false);
						// WSManager always gives a failure a non-null message, so the toast is
						// never empty.
						Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}).login(username, password);
			}
		});
		
		findViewById(R.id.facebook_login_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Session.openActiveSession(LoginActivity.this, true, new Session.StatusCallback() {
					
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
						// A session that is not open and has no exception, for example one still
						// opening, changes nothing on screen.
						if (session.isOpened()) {
							Request.newMeRequest(session, new Request.GraphUserCallback() {
								
								@Override
								public void onCompleted(GraphUser fbUser, Response response) {
									// A null Graph user ends the flow with no message, and the
									// screen stays open.
									if (fbUser == null)
										return;
									User user = new User();
									user.setUsername(fbUser.getName());
									user.setFbUserID(fbUser.getId());
									user.setFbAccessToken(session.getAccessToken());
									loggedIn(user);
								}
							}).executeAsync();
						} else if (exception != null) {
							Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}
	
	private void showProgress(boolean show) {
		activityIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
		loginButton.setEnabled(!show);
	}
	
	/**
	 * Both login paths end here; the stored User is the one that WSManager.sendComment later reads
	 * for the Facebook id and token.
	 */
	private void loggedIn(User user) {
		DataCacheManager.getInstance().setLoggedUser(user);
		finish();
	}
}
