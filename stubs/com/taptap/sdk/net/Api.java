package com.taptap.sdk.net;

/** Stand-in for TapSDK v3's API callback. */
public interface Api {
	interface ApiCallback<T> {
		void onSuccess(T result);

		void onError(Throwable error);
	}
}
