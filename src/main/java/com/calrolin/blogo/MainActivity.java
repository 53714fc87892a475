package com.calrolin.blogo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.model.PostSharableContent;
import com.calrolin.util.GAUtils;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import it.blogo.blogo.R;

public class MainActivity extends FragmentActivity {
	
	private static final String GCM_SENDER_ID = "000000000000";
	private static final String PROPERTY_REG_ID = "gcm_registration_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		GAUtils.init(this);
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(this));
		
		// DataCacheManager first: NavigationManager reads it while building the home screen
		DataCacheManager.createInstance(getApplicationContext());
		NavigationManager.createInstance(this, getSupportFragmentManager());
		
		registerForNotifications();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Here, after onStart, the channel pager is in place for the notified post to move it
		showNotifiedPost(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showNotifiedPost(intent);
	}
	
	/**
	 * Opens the post of a tapped push notification (see GcmIntentService).
	 */
	private void showNotifiedPost(Intent intent) {
		if (intent == null || !"notification".equals(intent.getAction()) || intent.getStringExtra("post_id") == null)
			return;
		final int postID = Integer.parseInt(intent.getStringExtra("post_id"));
		final String channelSlug = intent.getStringExtra("channel_slug");
		if (DataCacheManager.getInstance().getChannels() != null) {
			NavigationManager.getInstance().showPostDetail(postID, WSManager.getPostURL(postID), channelSlug);
			return;
		}
		// On a fresh start the channels are still loading: the post opens once they are in, so that
		// the pager behind it moves to the post's channel
		DataCacheManager.getInstance().addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				observable.deleteObserver(this);
				NavigationManager.getInstance().showPostDetail(postID, WSManager.getPostURL(postID), channelSlug);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if (NavigationManager.getInstance().backPressed())
			super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && NavigationManager.getInstance().deviceMenuButtonPressed())
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The GCM registration id stored by registerForNotifications, or "" when there is none yet.
	 */
	public String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(PROPERTY_REG_ID, "");
	}
	
	/**
	 * Registers with GCM when no id is stored yet, then sends the id to the server.
	 */
	private void registerForNotifications() {
		if (!getRegistrationId(this).isEmpty())
			return;
		final Context context = getApplicationContext();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(context).register(GCM_SENDER_ID);
				} catch (IOException e) {
					Log.e("GCM", "registration failed: " + e.getMessage());
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(String regID) {
				if (regID == null)
					return;
				context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regID).commit();
				new WSManager(null).registerDeviceForNotification(regID);
			}
		}.execute();
	}
	
	public void shareOnFacebook(PostSharableContent content) {
		new FacebookDialog.ShareDialogBuilder(this)
			.setName(content.getTitle())
			.setLink(content.getPermalink())
			.setPicture(content.getThumb())
			.build()
			.present();
	}
}
