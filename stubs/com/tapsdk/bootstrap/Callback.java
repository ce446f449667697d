package com.tapsdk.bootstrap;

import com.tapsdk.bootstrap.exceptions.TapError;

/** Stand-in for TapSDK v3's result callback. */
public interface Callback<T> {
	void onSuccess(T result);

	void onFail(TapError error);
}
