package com.calrolin.blogo.ws.model;

/**
 * A reader's comment. publishedTimestamp is in Unix seconds. hasMoreText and showAllText are the
 * state of its row: the text is cut, and the row is expanded.
 */
public class Comment {

	private String userName;
	private String avatarURL;
	private String text;
	private String publishedTimestamp;
	private boolean hasMoreText = false;
	private boolean showAllText = false;
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getAvatarURL() {
		return avatarURL;
	}
	public void setAvatarURL(String avatarURL) {
		this.avatarURL = avatarURL;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getPublishedTimestamp() {
		return publishedTimestamp;
	}
	public void setPublishedTimestamp(String publishedTimestamp) {
		this.publishedTimestamp = publishedTimestamp;
	}
	public boolean hasMoreText() {
		return hasMoreText;
	}
	public void setHasMoreText(boolean hasMoreText) {
		this.hasMoreText = hasMoreText;
	}
	public boolean isShowAllText() {
		return showAllText;
	}
	public void setShowAllText(boolean showAllText) {
		this.showAllText = showAllText;
	}
}
