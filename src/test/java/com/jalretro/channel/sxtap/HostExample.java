/*
 * Runs the TapSDK plug-in once, the way a host app would, against an in-memory LeanCloud server on
 * a free port, and prints each answer to the game instead of checking it. The order of steps
 * matters. The host SDK gets its activity and listener before TapSDK.Init, so the plug-in can
 * register with it. The TapTap account is set before the agreement, so agreeing can log that
 * account in. The main looper is idled so the posted login finishes before the leaderboard calls.
 */
package com.jalretro.channel.sxtap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.leancloud.core.AppConfiguration;

import com.jalretro.sxpluginsdk.ISXActivity;
import com.jalretro.sxpluginsdk.SXPluginSDK;
import com.taptap.sdk.TapLoginHelper;

import lcserver.LeanCloudServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part, under Robolectric: mvn -B test -Dtest=HostExample */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		LeanCloudServer server = new LeanCloudServer(0);
		new File(AppConfiguration.getDocumentDir(), "currentUser").delete(); // a new device: no user saved by an earlier run
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SXPluginSDK.Init(activity, (name, data) -> System.out.println("onCallFunc(" + name + ", " + data + ")"));
		TapLoginHelper.setCurrentProfile(new TapLoginHelper.Profile("tap-openid-1", "Lin", "https://example.com/lin.png"));

		TapSDK sdk = new TapSDK();
		sdk.Init(new JSONObject().put("SDKName", "TapSDK").put("ClientID", "example-client").put("Token", "example-token")
				.put("ServerUrl", server.getUrl()).put("NeedLogin", true).put("IsTest", false));
		SXPluginSDK.GetISXUserAgreement().onAgreeUserAgreement();
		shadowOf(Looper.getMainLooper()).idle();
		// Plays the host resuming its activity for every registered plug-in, which includes this
		// TapSDK instance.
		for (ISXActivity listener : SXPluginSDK.GetISXActivities()) {
			listener.onActivityResume();
		}
		sdk.updateStatistic(new String[] {"score", "1280"});
		sdk.getResults(new String[] {"score", "0", "10"});
		sdk.getAroundResults(new String[] {"score", "3"});
		server.stop();
	}
}
