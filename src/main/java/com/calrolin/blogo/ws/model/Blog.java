package com.calrolin.blogo.ws.model;

import java.io.Serializable;

/**
 * A blog of a channel. Serializable, as the blogs of a channel travel in fragment arguments.
 * active is the user's choice.
 */
public class Blog implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String name;
	private String slug;
	private boolean active = true;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSlug() {
		return slug;
	}
	public void setSlug(String slug) {
		this.slug = slug;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
}
