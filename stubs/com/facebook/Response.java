package com.facebook;

/** Stand-in for the Facebook SDK 3.x Response. */
public class Response {
}
