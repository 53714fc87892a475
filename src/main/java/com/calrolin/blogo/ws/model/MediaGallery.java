/*
 * Holds a media gallery's title, cover, download URL, image count, blog name and one attached
 * PostVideoContent as plain mutable fields with no checks or derived values.
 */
package com.calrolin.blogo.ws.model;

public class MediaGallery {

	private String title;
	private String cover;
	private String downloadURL;
	/**
	 * Stays 0 until set; nothing here ties it to any image list.
	 */
	private int imagesCount;
	private String blog;
	/**
	 * Null until setVideoContent is called.
	 */
	private PostVideoContent videoContent;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getDownloadURL() {
		return downloadURL;
	}
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public int getImagesCount() {
		return imagesCount;
	}
	public void setImagesCount(int imagesCount) {
		this.imagesCount = imagesCount;
	}
	public String getBlog() {
		return blog;
	}
	public void setBlog(String blog) {
		this.blog = blog;
	}
	public PostVideoContent getVideoContent() {
		return videoContent;
	}
	public void setVideoContent(PostVideoContent videoContent) {
		this.videoContent = videoContent;
	}
}
