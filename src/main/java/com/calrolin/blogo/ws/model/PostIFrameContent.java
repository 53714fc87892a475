/*
 * Marker type Post uses for iframe embeds; it adds no members.
 */
package com.calrolin.blogo.ws.model;

public class PostIFrameContent extends PostContent {
	
}
