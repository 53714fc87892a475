package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Facebook SDK 3.x ProfilePictureView: Facebook's pictures can't be fetched
 * here, so a profile shows as a plain blue square.
 */
public class ProfilePictureView extends FrameLayout {

	private String profileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCropped(boolean cropped) {
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
		setBackgroundColor(profileId == null ? Color.TRANSPARENT : Color.rgb(59, 89, 152));
	}

	public String getProfileId() {
		return profileId;
	}
}
