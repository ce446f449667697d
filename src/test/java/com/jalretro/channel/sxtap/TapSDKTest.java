/*
 * Tests the TapSDK plug-in under Robolectric against one in-memory LeanCloud server shared by all
 * the tests. It covers Init and registration with the host, real-name verification reached through
 * the user agreement with or without TapTap login, the closed-test alert, the answer to each
 * verification code, and the leaderboard. Every answer the plug-in sends to the game is kept in
 * calls as name:data, so most tests assert on that list. Because the plug-in posts work to the
 * main looper, the tests call idle after each step whose effect they check.
 */
package com.jalretro.channel.sxtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.leancloud.LCUser;
import cn.leancloud.core.LeanCloud;

import com.jalretro.sxpluginsdk.ISXActivity;
import com.jalretro.sxpluginsdk.SXPluginSDK;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tapsdk.bootstrap.account.TDSUser;
import com.taptap.sdk.TapLoginHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lcserver.LeanCloudServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TapSDKTest {
	/**
	 * A passed verification, as recorded in calls: the name with empty data.
	 */
	private static final String SUCCESS = "RealNameSuccess:";
	/**
	 * Static, so one server with its users and scores lasts across all tests of the class.
	 */
	private static LeanCloudServer server;
	private final List<String> calls = new ArrayList<>();
	private TapSDK sdk;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new LeanCloudServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Points the LeanCloud client at the shared server and logs out, so no user from an
		// earlier test stays current.
		LeanCloud.initialize("test-client", "test-token", server.getUrl());
		LCUser.logOut();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Host Init here also clears the previous test's registrations.
		SXPluginSDK.Init(activity, (name, data) -> calls.add(name + ":" + data));
		signIn("One");
		// The closed-test flag is static, so a test that turned it on would otherwise leave it on
		// for the next one.
		field(TapLoginHelper.class, "s_TestQualified").set(null, false);
	}

	/**
	 * Replaces sdk, and with it the host's agreement listener, with a plug-in built from the given
	 * NeedLogin and IsTest. It then idles so that anything Init posted has run.
	 */
	private void start(boolean needLogin, boolean isTest) throws Exception {
		sdk = new TapSDK();
		sdk.Init(new JSONObject().put("SDKName", "TapTest").put("ClientID", "test-client").put("Token", "test-token")
				.put("ServerUrl", server.getUrl()).put("NeedLogin", needLogin).put("IsTest", isTest));
		idle();
	}

	private static void agree() {
		SXPluginSDK.GetISXUserAgreement().onAgreeUserAgreement();
		idle();
	}

	/**
	 * Runs the tasks queued on the main looper, including the ones they post, such as the delayed
	 * TapTap login.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The TapTap account signed in on the device; null for none. */
	private static void signIn(String name) {
		TapLoginHelper.setCurrentProfile(name == null ? null : new TapLoginHelper.Profile("openid-" + name, name, "icon-" + name));
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Answers as the real-name verification would, through the callback the plug-in handed over. */
	private static void verify(int code) throws Exception {
		((AntiAddictionUICallback) field(AntiAddictionUIKit.class, "s_Callback").get(null)).onCallback(code, null);
		// The plug-in's reaction may post more work, such as a new login.
		idle();
	}

	@Test
	public void initReadsSettingsAndRegistersWithTheHost() throws Exception {
		start(false, false);
		assertEquals("TapTest", sdk.GetSDKName());
		assertSame(sdk, SXPluginSDK.GetISXUserAgreement());
		assertTrue(SXPluginSDK.GetISXActivities().contains(sdk));

		new TapSDK().Init(new JSONObject().put("NeedLogin", true)); // no client id: nothing is set up
		agree();
		assertNull(TDSUser.currentUser());
		assertEquals(List.of(), calls);
	}

	@Test
	public void agreementWithLoginVerifiesTheTapTapUser() throws Exception {
		start(true, false);
		agree();
		assertEquals(List.of(SUCCESS), calls);
		assertEquals("One", TDSUser.currentUser().get("nickname"));
	}

	@Test
	public void agreementWithoutLoginVerifiesTheGamesUserInEitherOrder() throws Exception {
		start(false, false);
		agree();
		// An empty argument list is ignored: nothing is verified and nothing is sent.
		sdk.CheckRealNameInfoByUUID(new String[0]);
		assertEquals(List.of(), calls);
		sdk.CheckRealNameInfoByUUID(new String[] {"game-user"});
		assertEquals(List.of(SUCCESS), calls);
		assertNull(TDSUser.currentUser());

		// calls still holds the first round's answer. A size of 1 means the id alone sent nothing,
		// and 2 means the agreement then verified once.
		start(false, false);
		sdk.CheckRealNameInfoByUUID(new String[] {"game-user"});
		assertEquals(1, calls.size());
		agree();
		assertEquals(2, calls.size());
	}

	@Test
	public void closedTestAlertsWhenNotQualifiedAndRetryGoesOnWhenQualified() throws Exception {
		start(false, true);
		agree();
		// Not qualified for the closed test, the plug-in shows an alert instead of verifying.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("当前账号不具备篝火测试资格", shadowOf(alert).getMessage());
		assertEquals(List.of(), calls);

		field(TapLoginHelper.class, "s_TestQualified").set(null, true);
		// The negative button checks the qualification again, and now that it is on, verification
		// goes on.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of(SUCCESS), calls);
	}

	@Test
	public void verificationOutcomes() throws Exception {
		start(true, false);
		agree();
		verify(9002); // window closed: verify again
		assertEquals(2, calls.size());
		verify(1030); // minor: stop
		verify(1050);
		assertEquals(2, calls.size());
		verify(1000); // logged out: log in again
		assertEquals(3, calls.size());
		verify(1001); // switch account: exit, logged out, log in again
		assertNotNull(TDSUser.currentUser());
		// Four successes: the first one, after 9002, after 1000's new login, and after 1001's exit
		// and new login. 1030 and 1050 added nothing.
		assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS, SUCCESS), calls);

		calls.clear();
		start(false, false);
		sdk.CheckRealNameInfoByUUID(new String[] {"game-user"});
		agree();
		verify(1000);
		verify(1001);
		// Without TapTap login, the two codes together add only a request for another game user
		// id.
		assertEquals(List.of(SUCCESS, "ChangeUserUUID:"), calls);
	}

	@Test
	public void loginFailureVerifiesTheGamesUserOutOfTestAndLogsInAgainInTest() throws Exception {
		// With no TapTap account, the login fails, and outside a closed test the plug-in verifies
		// the game's user id instead.
		signIn(null);
		start(true, false);
		sdk.CheckRealNameInfoByUUID(new String[] {"game-user"});
		assertEquals(List.of(), calls);
		agree();
		assertEquals(List.of(SUCCESS), calls);
		signIn("One");
		sdk.onActivityResume();
		idle();
		// A later resume does not log in, even now that an account is signed in.
		assertNull(TDSUser.currentUser());

		signIn(null);
		start(false, true);
		SXPluginSDK.GetISXUserAgreement().onAgreeUserAgreement();
		shadowOf(Looper.getMainLooper()).runOneTask(); // TapTap login fails, and starts again
		assertNull(TDSUser.currentUser());
		signIn("One");
		idle();
		// Once an account appears, the repeated login succeeds, but the account is still
		// unqualified, so the alert shows.
		assertNotNull(TDSUser.currentUser());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void resumeLogsInOnlyAfterTheAgreementAndUntilDone() throws Exception {
		start(true, false);
		// Resuming before the agreement must not log in.
		for (ISXActivity listener : SXPluginSDK.GetISXActivities()) {
			listener.onActivityResume();
		}
		idle();
		assertNull(TDSUser.currentUser());
		agree();
		sdk.onActivityResume();
		idle();
		// A resume after the login is done sends no second success.
		assertEquals(List.of(SUCCESS), calls);
	}

	@Test
	public void leaderboardRanksTheScoresOfUsersLoggedInOneAfterAnother() throws Exception {
		signIn("Two");
		start(true, false);
		agree();
		sdk.updateStatistic(new String[] {"score", "300"});
		sdk.updateStatistic(new String[] {"score", "200"}); // the higher value stays
		signIn("One");
		verify(1001); // switch account
		sdk.updateStatistic(new String[] {"score", "100"});
		calls.clear();
		sdk.getResults(new String[] {"score", "0", "10"});
		sdk.getResults(new String[] {"score", "1", "10"});
		sdk.getAroundResults(new String[] {"score", "0"});
		String one = "{\"rank\":1,\"value\":100,\"name\":\"One\",\"icon\":\"icon-One\"}";
		// Ranks are zero-based and highest first: Two's 300 beats One's 100. Starting at 1 leaves
		// only One, and the query around One returns One alone.
		assertEquals(List.of("RankResults:[{\"rank\":0,\"value\":300,\"name\":\"Two\",\"icon\":\"icon-Two\"}," + one + "]",
				"RankResults:[" + one + "]", "AroundRankResults:[" + one + "]"), calls);
	}

	@Test
	public void leaderboardSendsNothingWithoutAUserAndAnswersEmptyOnError() throws Exception {
		start(false, false);
		agree();
		sdk.updateStatistic(new String[] {"solo", "5"});
		idle();
		assertNotNull(TDSUser.currentUser()); // it logged in instead
		sdk.getResults(new String[] {"solo", "0", "10"});
		// The update sent nothing, so the board solo never exists on the server, which answers the
		// query with an error; the plug-in then answers with empty data.
		assertEquals(List.of(SUCCESS, "RankResults:"), calls);
	}
}
