package com.facebook.widget;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK 3.x share dialog: Facebook can't be reached here, so presenting a
 * share only logs it and keeps it as the last share.
 */
public class FacebookDialog {

	private static FacebookDialog lastPresented;
	private final String name, link, picture;

	private FacebookDialog(ShareDialogBuilder builder) {
		name = builder.name;
		link = builder.link;
		picture = builder.picture;
	}

	public static FacebookDialog getLastPresented() {
		return lastPresented;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}

	public void present() {
		Log.i("FacebookDialog", "share: " + name + " " + link + " " + picture);
		lastPresented = this;
	}

	public static class ShareDialogBuilder {
		private String name, link, picture;

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(this);
		}
	}
}
