package com.tapsdk.bootstrap;

import android.app.Activity;

import cn.leancloud.LCObject;
import cn.leancloud.core.LeanCloud;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tds.common.entities.TapConfig;

/** Stand-in for TapSDK v3's bootstrap: sets up the real LeanCloud client with the config's server. */
public class TapBootstrap {
	public static void init(Activity activity, TapConfig config) {
		LCObject.registerSubclass(TDSUser.class);
		LeanCloud.initialize(config.clientId, config.clientToken, config.serverUrl);
	}

	/**
	 * Does nothing here; TapSDK sets the language of its own screens.
	 */
	public static void setPreferredLanguage(int language) {
		// the stand-in shows no text of its own
	}
}
