/*
 * An ImageButton that holds an integer position for callers to set and read back. Its constructors
 * pass straight to ImageButton, so it can be built in code or inflated from XML.
 */
package com.calrolin.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SettingsArrowButton extends ImageButton {
	/**
	 * Stays 0 until setPosition is called.
	 */
	private int position;
	
	public SettingsArrowButton(Context context) {
		super(context);
	}

	public SettingsArrowButton(Context context, AttributeSet attrs) { 
		super(context, attrs);
	}
	
	public SettingsArrowButton(Context context, AttributeSet attrs, int defaultStyle) { 
		super(context, attrs, defaultStyle);
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
