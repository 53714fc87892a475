/*
 * Represents one piece of a post body, holding an id, an HTML body and a type string. Post gives
 * plain pieces the type "normal" or "occhiello" and gives the text between tags no id.
 */
package com.calrolin.blogo.ws.model;

public class PostContent {

	private String contentID;
	private String htmlBody;
	private String htmlType;
	public String getContentID() {
		return contentID;
	}
	public void setContentID(String contentID) {
		this.contentID = contentID;
	}
	public String getHtmlBody() {
		return htmlBody;
	}
	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
	public String getHtmlType() {
		return htmlType;
	}
	public void setHtmlType(String htmlType) {
		this.htmlType = htmlType;
	}
}
