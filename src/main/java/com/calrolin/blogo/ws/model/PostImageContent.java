/*
 * Carries one image block of a post as plain fields filled by setters, adding a title, pixel
 * dimensions and URLs for each size to what PostContent holds.
 */
package com.calrolin.blogo.ws.model;

/**
 * An image in three sizes. width and height are -1 when unknown.
 */
public class PostImageContent extends PostContent {

	private String title;
	/**
	 * setWidth and setHeight store any int unchecked, so the -1 default is the only marker of an
	 * unknown size and a 0 passed in stays 0.
	 */
	private int width = -1;
	private int height = -1;
	private String thumbURL;
	private String mediumURL;
	private String largeURL;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}
	public String getMediumURL() {
		return mediumURL;
	}
	public void setMediumURL(String mediumURL) {
		this.mediumURL = mediumURL;
	}
	public String getLargeURL() {
		return largeURL;
	}
	public void setLargeURL(String largeURL) {
		this.largeURL = largeURL;
	}
}
