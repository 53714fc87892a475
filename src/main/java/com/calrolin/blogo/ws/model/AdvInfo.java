/*
 * Holds advertising settings as plain mutable fields, three URLs and two integer frequencies, read
 * and written only through getters and setters. A Post carries one via setAdvInfo, but the Post
 * JSON constructor never fills it, so a post has none until a caller attaches one.
 */
package com.calrolin.blogo.ws.model;

public class AdvInfo {

	private String interstitialURL;
	private String instreamURL;
	private String bottomURL;
	/**
	 * Stays 0 until set, as does interstitialFrequency.
	 */
	private int instreamFrequency;
	private String introPageURL;
	private int interstitialFrequency;
	
	public String getInstreamURL() {
		return instreamURL;
	}
	public void setInstreamURL(String instreamURL) {
		this.instreamURL = instreamURL;
	}
	public String getInterstitialURL() {
		return interstitialURL;
	}
	public void setInterstitialURL(String interstitialURL) {
		this.interstitialURL = interstitialURL;
	}
	public String getBottomURL() {
		return bottomURL;
	}
	public void setBottomURL(String bottomURL) {
		this.bottomURL = bottomURL;
	}
	public int getInstreamFrequency() {
		return instreamFrequency;
	}
	public void setInstreamFrequency(int instreamFrequency) {
		this.instreamFrequency = instreamFrequency;
	}
	public String getIntroPageURL() {
		return introPageURL;
	}
	public void setIntroPageURL(String introPageURL) {
		this.introPageURL = introPageURL;
	}
	public int getInterstitialFrequency() {
		return interstitialFrequency;
	}
	public void setInterstitialFrequency(int interstitialFrequency) {
		this.interstitialFrequency = interstitialFrequency;
	}
}
