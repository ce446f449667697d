package com.tapsdk.bootstrap.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.leancloud.LCUser;
import cn.leancloud.annotation.LCClassName;

import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.taptap.sdk.TapLoginHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for TapSDK v3's user. TapTap's authorisation is stood in for by the account set on
 * TapLoginHelper; it ends later on the main thread, like the authorisation screen, and logs in
 * through the real LeanCloud client.
 */
@LCClassName("_User")
public class TDSUser extends LCUser {
	public static TDSUser currentUser() {
		return getCurrentUser(TDSUser.class);
	}

	/**
	 * Ignores the activity and permissions and takes the account set on TapLoginHelper, failing
	 * when there is none. TapSDK instead asks the player to authorise in TapTap.
	 */
	public static void loginWithTapTap(Activity activity, Callback<TDSUser> callback, String... permissions) {
		new Handler(Looper.getMainLooper()).post(() -> {
			TapLoginHelper.Profile profile = TapLoginHelper.getCurrentProfile();
			if (profile == null) {
				callback.onFail(new TapError("no TapTap account signed in"));
				return;
			}
			Map<String, Object> authData = new HashMap<>();
			authData.put("openid", profile.getOpenid());
			authData.put("name", profile.name);
			authData.put("avatar", profile.avatar);
			loginWithAuthData(TDSUser.class, authData, "taptap").subscribe(callback::onSuccess,
					error -> callback.onFail(new TapError(error.getMessage())));
		});
	}
}
