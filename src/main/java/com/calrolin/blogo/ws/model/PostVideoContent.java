package com.calrolin.blogo.ws.model;

/**
 * A video: its embed HTML is the htmlBody. timestamp is in Unix seconds.
 */
public class PostVideoContent extends PostSharableContent {

	private String provider;
	private int width;
	private int height;
	private String timestamp;
	
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
