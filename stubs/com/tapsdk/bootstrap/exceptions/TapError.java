package com.tapsdk.bootstrap.exceptions;

/** Stand-in for TapSDK v3's error. */
public class TapError extends Exception {
	public TapError(String message) {
		super(message);
	}
}
