package com.tapsdk.antiaddictionui;

import android.app.Activity;

import cn.leancloud.LCUser;

import com.tapsdk.antiaddiction.Config;

/** Stand-in for TapSDK v3's real-name verification: startup passes (500), exit logs out (1000). */
public class AntiAddictionUIKit {
	private static AntiAddictionUICallback s_Callback = null;

	public static void init(Activity activity, Config config, AntiAddictionUICallback callback) {
		s_Callback = callback;
	}

	/**
	 * Answers 500 at once, where TapSDK first shows its verification window.
	 */
	public static void startup(Activity activity, String userIdentifier) {
		s_Callback.onCallback(500, null);
	}

	public static void exit() {
		LCUser.logOut();
		s_Callback.onCallback(1000, null);
	}
}
