package com.taptap.sdk;

import com.taptap.sdk.net.Api;

/**
 * Stand-in for TapSDK v3's TapTap login helper. The host sets the TapTap account signed in on the device;
 * the closed-test entitlement check answers "not qualified".
 */
public class TapLoginHelper {
	private static Profile s_Profile = null;
	private static boolean s_TestQualified = false;

	public static class Profile {
		private final String openid;
		public final String name;
		public final String avatar;

		public Profile(String openid, String name, String avatar) {
			this.openid = openid;
			this.name = name;
			this.avatar = avatar;
		}

		public String getOpenid() {
			return openid;
		}
	}

	public static void setCurrentProfile(Profile profile) {
		s_Profile = profile;
	}

	public static Profile getCurrentProfile() {
		return s_Profile;
	}

	/**
	 * Answers at once from a flag and never calls onError, where TapSDK asks TapTap's server.
	 */
	public static void getTestQualification(Api.ApiCallback<Boolean> callback) {
		callback.onSuccess(s_TestQualified);
	}
}
