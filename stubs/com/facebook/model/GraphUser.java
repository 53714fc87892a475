package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphUser. */
public interface GraphUser {
	String getId();
	String getName();
}
