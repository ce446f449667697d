package com.tapsdk.antiaddictionui;

import java.util.Map;

/** Stand-in for TapSDK v3's anti-addiction callback. */
public interface AntiAddictionUICallback {
	void onCallback(int code, Map<String, Object> extra);
}
