package com.calrolin.blogo.ws.model;

import java.util.ArrayList;

/**
 * A channel of the feed: a group of blogs with its own posts list. The slug "blogo" is the home
 * channel. active and advInfo are client side: the user's choice, and the ads of the last
 * posts list.
 */
public class Channel {

	private String name;
	private String logo;
	private String slug;
	private String downloadURL;
	private ArrayList<Blog> blogs = new ArrayList<Blog>();
	private boolean active;
	private AdvInfo advInfo;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getSlug() {
		return slug;
	}
	public void setSlug(String slug) {
		this.slug = slug;
	}
	public String getDownloadURL() {
		return downloadURL;
	}
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}
	public ArrayList<Blog> getBlogs() {
		return blogs;
	}
	public void setBlogs(ArrayList<Blog> blogs) {
		this.blogs = blogs;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public AdvInfo getAdvInfo() {
		return advInfo;
	}
	public void setAdvInfo(AdvInfo advInfo) {
		this.advInfo = advInfo;
	}
}
