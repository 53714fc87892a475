package com.calrolin.blogo.ws.model;

/**
 * A block of a post that can be shared on its own: a gallery or a video.
 */
public class PostSharableContent extends PostContent {

	private String title;
	private String permalink;
	private String thumb;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPermalink() {
		return permalink;
	}
	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}
	public String getThumb() {
		return thumb;
	}
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
}
