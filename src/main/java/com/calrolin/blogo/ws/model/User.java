/*
 * Holds one logged-in user as unchecked fields that may each be null; the tests build a site user
 * from only username and password, and read a Facebook user's display name back through
 * getUsername alongside getFbUserID.
 */
package com.calrolin.blogo.ws.model;

/**
 * The logged user. A site user has username, password and avatar; a Facebook user has fbUserID
 * and fbAccessToken.
 */
public class User {

	private String username;
	private String password;
	private String avatarURL;
	private String fbUserID;
	private String fbAccessToken;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAvatarURL() {
		return avatarURL;
	}
	public void setAvatarURL(String avatarURL) {
		this.avatarURL = avatarURL;
	}
	public String getFbUserID() {
		return fbUserID;
	}
	public void setFbUserID(String fbUserID) {
		this.fbUserID = fbUserID;
	}
	public String getFbAccessToken() {
		return fbAccessToken;
	}
	public void setFbAccessToken(String fbAccessToken) {
		this.fbAccessToken = fbAccessToken;
	}
}
