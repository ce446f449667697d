/*
 * Connects the host plugin framework to TapTap login, anti-addiction real-name checks and
 * LeanCloud leaderboards. Init only reads the config and builds the dialogs. Real work starts when
 * onAgreeUserAgreement calls init, which sets up anti-addiction and, when login is needed,
 * bootstraps and logs in. A successful login leads to realName, or to checkTest first in test
 * mode. The anti-addiction callback then reports the outcome to the listener or restarts login or
 * real-name. The flags m_Init, m_Logining and m_RealNaming stop these asynchronous steps from
 * running twice, and the leaderboard methods take string arrays from the host and answer through
 * the listener as JSON.
 */
package com.jalretro.channel.sxtap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import cn.leancloud.LCLeaderboard;
import cn.leancloud.LCLeaderboardResult;
import cn.leancloud.LCRanking;
import cn.leancloud.LCStatisticResult;
import cn.leancloud.LCUser;

import com.jalretro.sxpluginsdk.ISXActivity;
import com.jalretro.sxpluginsdk.ISXUserAgreement;
import com.jalretro.sxpluginsdk.SXInterfaceOtherSDK;
import com.jalretro.sxpluginsdk.SXPluginListener;
import com.jalretro.sxpluginsdk.SXPluginSDK;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.net.Api;
import com.tds.common.entities.TapConfig;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapSDK implements SXInterfaceOtherSDK, ISXUserAgreement, ISXActivity {
	private String m_SDKName = null;
	private String m_ClientID = null;
	private String m_Token = null;
	private String m_ServerUrl = null;
	private Activity m_Activity = null;
    private AlertDialog dialog;
    private ProgressDialog waitDialog;
	private SXPluginListener m_Listener = null;
	private boolean m_Init = false;
	/**
	 * True from the moment realName starts the anti-addiction UI until a handled callback code
	 * clears it; while true, realName does nothing.
	 */
	private boolean m_RealNaming = false;
	private boolean m_Login = false;
	/**
	 * Blocks a second loginWithTapTap while one is pending; it is cleared on failure and in
	 * loginSuccess.
	 */
	private boolean m_Logining = false;
	private boolean m_IsTest = false;
	/**
	 * Account id supplied by the host through CheckRealNameInfoByUUID; realName uses it only when
	 * no open ID is set.
	 */
	private String m_UserIdentifier = null;
	private String m_OpenID = null;
	/**
	 * Set after a non-test login failure so that onActivityResume stops retrying; loginSuccess
	 * clears it.
	 */
	private boolean m_LoginFailed = false;
	@Override
	public String GetSDKName() {
		return this.m_SDKName;
	}

	@Override
	public void Init(JSONObject data) {
		this.registerSXPluginActivity();
		this.m_SDKName = data.optString("SDKName");
		// A null default, unlike the other keys, lets initAntiAddiction and initLogin detect a
		// missing client ID and skip all setup.
		this.m_ClientID = data.optString("ClientID", null);
		this.m_Token = data.optString("Token");
		this.m_ServerUrl = data.optString("ServerUrl");
		this.m_Login = data.optBoolean("NeedLogin");
		this.m_IsTest = data.optBoolean("IsTest");
		if (this.m_IsTest) {
			// 如果是测试，直接尝试登陆
			this.m_Login = true;
		}
		// The activity must be available here, because the dialog setup below and every later UI
		// step run through it.
		this.m_Activity = SXPluginSDK.GetActivity();
		this.m_Listener = SXPluginSDK.GetPluginListener();
		
		// The dialogs are built on the UI thread; showAlertDialog and showWaitDialog assume this
		// runnable has already run, or they would touch null fields.
		this.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waitDialog = new ProgressDialog(m_Activity);
				waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitDialog.setCancelable(false);
				waitDialog.setCanceledOnTouchOutside(false);

				// One shared alert dialog: the positive button ends the process, and the negative
				// button dismisses it and runs checkTest again.
				dialog = new AlertDialog.Builder(m_Activity).setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_Activity.finish();
						System.exit(0);
					}
				}).setNegativeButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkTest();
						dialog.dismiss();
					}
				}).create();
			}
		});
		
		// Only registers for the agreement callback; init proper is deferred to
		// onAgreeUserAgreement.
		SXPluginSDK.RegisterISXUserAgreement(this);
	}
	
	/**
	 * Runs once per instance. m_Init is set before anything else so that realName, which requires
	 * it, can run from the login callbacks that follow.
	 */
	private void init() {
		if (this.m_Init) {
			return;
		}
		this.m_Init = true;

		this.initAntiAddiction();
		if (this.m_Login) {
			// 需要登录
			this.initLogin();
		}
	}

	private void initLogin() {
		// Without a client ID neither the bootstrap nor the login runs, so m_OpenID stays null and
		// only m_UserIdentifier can drive real-name.
		if (this.m_ClientID == null) {
			return;
		}
		Log.i("SXADS", "TapBootstrap init");
		this.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TapConfig tapConfig = new TapConfig.Builder()
						.withAppContext(m_Activity)
						.withClientId(m_ClientID)
						.withClientToken(m_Token)
						.withServerUrl(m_ServerUrl)
						.withRegionType(0)
						.build();
				// Login is chained inside the same runnable so it starts only after the bootstrap
				// has been configured.
				TapBootstrap.init(m_Activity, tapConfig);
				TapBootstrap.setPreferredLanguage(0);
				//在init之后，进行登录
				login();
			}
		});
	}

	private void checkTest() {
		// 在要求注册用户是测试玩家的条件下，用此方法校验用户是否为测试用户
		showWaitDialog(true);
		// The spinner shown above is hidden in both callbacks. A failed check counts as a pass and
		// goes on to real-name.
		TapLoginHelper.getTestQualification(new Api.ApiCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean isTester) {
				if (isTester) {
					Log.i("SXADS", "该玩家已具有篝火测试资格");
					realName();
				} else {
					Log.i("SXADS", "该玩家不具备篝火测试资格");
					// The non-tester stays on this alert, where Retry runs checkTest again and the
					// other button quits.
					showAlertDialog("提示", "当前账号不具备篝火测试资格");
				}
				showWaitDialog(false);
			}
			@Override
			public void onError(Throwable e) {
				Log.i("SXADS", "服务端检查出错或者网络异常");
				showWaitDialog(false);
				// 出错算通过
				realName();
			}
		});
	}

	/**
	 * Reuses the single dialog created in Init, overwriting its title and message on every call.
	 */
	private void showAlertDialog(String title, String msg) {
		this.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.setTitle(title);
				dialog.setMessage(msg);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
    }
    
    /**
     * The Boolean is unboxed in the runnable, so passing null would throw there.
     */
    private void showWaitDialog(Boolean show) {
		this.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (show) {
					waitDialog.show();
				} else {
					waitDialog.dismiss();
				}
			}
		});
    }

	private void login() {
		// 实名方式有登录方式和实名注册用户信息方式两种
		// 1. 需要登录时，等玩家登录完成后再进行实名
		Log.i("SXADS", "TapTap login start.");
		// An existing session skips the login UI and goes straight to loginSuccess.
		if (TDSUser.currentUser() != null) {
			Log.i("SXADS", "TapTap currentUser.");
			this.loginSuccess();
		} else {
			Log.i("SXADS", "TapTap loginWithTapTap");
			// A login already in flight makes repeat calls, for example from onActivityResume,
			// return at once.
			if (this.m_Logining) {
				return;
			}
			this.m_Logining = true;
			TDSUser.loginWithTapTap(m_Activity, new Callback<TDSUser>(){
				@Override
				public void onSuccess(TDSUser user) {
					Log.i("SXADS", "TapTap login succeed");
					loginSuccess();
				}
				@Override
				public void onFail(TapError error) {
					m_Logining = false;
					Log.i("SXADS", "TapTap login failed. cause: " + error.getMessage());
					// In test mode a failed login restarts immediately, with no retry count.
					if (m_IsTest) {
						// 测试情况下，如果登录失败，再次登录
						login();
					} else {
						// 非测试情况下，直接进入实名
						realName();
						// In non-test mode, real-name proceeds only if m_UserIdentifier was
						// already set, because m_OpenID is still null after a failed login.
						m_LoginFailed = true;
					}
				}
			}, "public_profile");
		}
	}

	private void loginSuccess() {
		// The open ID takes priority in realName. This line expects a current profile to exist
		// once login has succeeded.
		this.m_OpenID = TapLoginHelper.getCurrentProfile().getOpenid();
		this.m_Logining = false;
		this.m_LoginFailed = false;
		if (this.m_IsTest) {
			// 如果是测试，检测一下测试资格就好
			checkTest();
		} else {
			// 不是测试，直接进入实名流程
			realName();
		}
	}

	private void initAntiAddiction() {
		// 2. 游戏自身有账号时，使用startup 方法来拉起实名认证界面
		if (this.m_ClientID == null) {
			return;
		}
		Log.i("SXADS", "init AntiAddiction");
		// TapTap login is disabled inside the kit because this class runs login itself.
		Config antiAddictionConfig = new Config.Builder()
				.withClientId(m_ClientID)
				.enableTapLogin(false)
				.showSwitchAccount(false)
				.build();
		AntiAddictionUIKit.init(m_Activity, antiAddictionConfig, new AntiAddictionUICallback(){
			@Override
			public void onCallback(int code, Map<String, Object> extra) {
				// Every callback hides the spinner that realName showed.
				showWaitDialog(false);
				// Each handled code clears m_RealNaming so realName can run again. Any other code
				// leaves it set, which blocks later realName calls.
				switch(code){
					case 500:
						// 玩家登录后判断当前玩家可以进行游戏
						Log.i("SXADS", "玩家登录后判断当前玩家可以进行游戏");
						m_RealNaming = false;
						if (m_Listener != null) {
							m_Listener.onCallFunc("RealNameSuccess", "");
						}
					break;
					case 9002:
						// 实名过程中点击了关闭实名窗
						Log.i("SXADS", "实名过程中点击了关闭实名窗");
						m_RealNaming = false;
						// 只要没有实名成功，就一直尝试实名
						realName();
					break;
					case 1030:
					case 1050:
						// 未成年玩家当前无法进行游戏
						Log.i("SXADS", "未成年玩家当前无法进行游戏");
						m_RealNaming = false;
						break;
					case 1000:
						// 退出账号
						Log.i("SXADS", "退出账号");
						m_RealNaming = false;
						// In login mode a logout restarts the login flow; otherwise nothing else
						// happens.
						if (m_Login) {
							login();
						}
						break;
					case 1001:
						// 切换账号
						Log.i("SXADS", "切换账号");
						m_RealNaming = false;
						if (m_Login) {
							// In login mode, switching account only exits the kit. Otherwise the
							// host is asked, through the listener, to supply a new UUID.
							AntiAddictionUIKit.exit();
						} else {
							// 普通实名方式
							if (m_Listener != null) {
								m_Listener.onCallFunc("ChangeUserUUID", "");
							}
						}
						break;
				}
			}
		});
	}
	
	private void realName() {
		// Needs init done and no run in progress. With neither id known, the call does nothing,
		// and a later login or CheckRealNameInfoByUUID must call it again.
		if (!this.m_Init || this.m_RealNaming) {
			return;
		}
		if (this.m_UserIdentifier != null || this.m_OpenID != null) {
			// 只要有以上信息之一，都可以进行实名
			this.m_RealNaming = true;
			Log.i("SXADS", "startup realName");
			this.showWaitDialog(true);
			// The startup runs on the UI thread; the spinner shown just before is hidden by the
			// callback in initAntiAddiction.
			this.m_Activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (m_OpenID != null) {
						// openid优先
						AntiAddictionUIKit.startup(m_Activity, m_OpenID);
					} else {
						// userIdentifier次之
						AntiAddictionUIKit.startup(m_Activity, m_UserIdentifier);
					}
				}
			});
		}
	}

	@Override
	public void onAgreeUserAgreement() {
		this.init();
		// In login mode, real-name instead waits for loginSuccess.
		if (!this.m_Login) {
			// 不需要登录时，直接实名
			this.realName();
		}
	}
	
	/**
	 * An id stored before the agreement is kept: realName returns while m_Init is false, and
	 * onAgreeUserAgreement picks the id up later.
	 */
	public void CheckRealNameInfoByUUID(String params[]) {
		if (params == null || params.length < 1) {
			return;
		}
		this.m_UserIdentifier = params[0];
		Log.i("SXADS", "User UUID: " + params[0]);
		if (!this.m_Login) {
			this.realName();
		}
	}

	@Override
	public void registerSXPluginActivity() {
		SXPluginSDK.RegisterISXActivity(this);
	}

	@Override
	public void removeSXPluginActivity() {
		SXPluginSDK.RemoveISXActivity(this);
	}

	@Override
	public boolean onActivityBackPressed() {
		return false;
	}

	@Override
	public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onActivityStart() {
	}

	@Override
	public void onActivityStop() {
	}

	@Override
	public void onActivityResume() {
		// Retries login on resume only after init, in login mode, with no open ID yet and no
		// recorded non-test failure.
		if (this.m_Init) {
			if (this.m_Login && !this.m_LoginFailed && this.m_OpenID == null) {
				// 已经初始化的情况下，只有未登录的时候，才启动重新登录逻辑
				// 登录失败的情况下，不再重试登录
				this.login();
			}
		}
	}

	@Override
	public void onActivityDestroy() {
	}

	@Override
	public void onActivityPause() {
	}

	// 以下为排行榜相关接口
	public void updateStatistic(String[] params) {
		// params[0] is the statistic name and params[1] its value; a non-numeric value throws
		// NumberFormatException out of this method.
		if (params == null || params.length < 2) {
			return;
		}
		String name = params[0];
		double value = Double.parseDouble(params[1]);
		TDSUser currentUser = TDSUser.currentUser();
		// Without a session, this starts a login and drops the update, so the caller has to send
		// it again.
		if (currentUser == null) {
			// 未登录时尝试登录
			this.login();
			Log.i("SXADS", "未登录，更新排行榜数据失败");
			return;
		}
		Log.i("SXADS", "updateStatistic: " + name + " value:" + value);
		// 更新当前用户的统计数据
		Map<String, Double> statistics = new HashMap<>();
		statistics.put(name, value);
		// Fire-and-forget: the result is only logged and never reported to the listener.
		LCLeaderboard.updateStatistic(currentUser, statistics).subscribe(new Observer<LCStatisticResult>() {
			@Override
			public void onSubscribe(@NonNull Disposable d) {
			}

			@Override
			public void onNext(@NonNull LCStatisticResult statistics) {
				Log.i("SXADS", "更新排行榜数据成功");
			}

			@Override
			public void onError(@NonNull Throwable e) {
				Log.i("SXADS", "更新排行榜数据失败");
			}

			@Override
			public void onComplete() {

			}
		});
	}

	public void getResults(String[] params) {
		// For example, ["score","0","10"] asks for the ten entries starting at the first;
		// non-numeric skip or limit values throw NumberFormatException.
		if (params == null || params.length < 3) {
			return;
		}
		String name = params[0];
		int skip = Integer.parseInt(params[1]);
		int limit = Integer.parseInt(params[2]);
		Log.i("SXADS", "getResults: " + name);
		// 拉取排行榜数据
		List<String> propertyKeys = new ArrayList<>();
		// These user properties are requested so that rank.getUser() carries the nickname and
		// avatar read below.
		propertyKeys.add("nickname");
		propertyKeys.add("avatar");
		LCLeaderboard.createWithoutData(name).getResults(skip, limit, propertyKeys, null).subscribe(new Observer<LCLeaderboardResult>() {
			@Override
			public void onSubscribe(@NonNull Disposable d) {

			}

			@Override
			public void onNext(@NonNull LCLeaderboardResult leaderboardResult) {
				List<LCRanking> ranks = leaderboardResult.getResults();
				JSONArray array = new JSONArray();
				// Each ranking becomes {rank, value, name, icon}; a JSONException drops only that
				// entry.
				for (LCRanking rank : ranks) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("rank", rank.getRank());
						obj.put("value", rank.getStatisticValue());

						LCUser owner = rank.getUser();
						obj.put("name", owner.get("nickname"));
						obj.put("icon", owner.get("avatar"));

						array.put(obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Success always sends a JSON array, "[]" when there are no rows, while an error
				// sends an empty string, so the host can tell the two apart.
				if (m_Listener != null) {
					m_Listener.onCallFunc("RankResults", array.toString());
				}
				Log.i("SXADS", "getResults: " + array.toString());
			}

			@Override
			public void onError(@NonNull Throwable e) {
				if (m_Listener != null) {
					m_Listener.onCallFunc("RankResults", "");
				}
				Log.i("SXADS", "getResults err: " + e.getMessage());
			}

			@Override
			public void onComplete() {

			}
		});
	}

	public void getAroundResults(String[] params) {
		if (params == null || params.length < 1) {
			return;
		}
		String name = params[0];
		// aroundCount defaults to 1 and is raised to at least 1, so "0" or "-3" becomes 1, as does
		// a missing second parameter.
		int aroundCount = 1;
		if (params.length >= 2) {
			aroundCount = Integer.parseInt(params[1]);
			if (aroundCount < 1) {
				aroundCount = 1;
			}
		} else {
			aroundCount = 1;
		}
		TDSUser currentUser = TDSUser.currentUser();
		if (currentUser == null) {
			// 未登录时尝试登录
			this.login();
			Log.i("SXADS", "未登录，更新排行榜数据失败");
			return;
		}
		Log.i("SXADS", "getAroundResults: " + name);
		// 拉取自己附近的排行榜数据
		List<String> propertyKeys = new ArrayList<>();
		propertyKeys.add("nickname");
		propertyKeys.add("avatar");
		// The query is centred on the current user's object id and passes 0 and aroundCount to the
		// library as shown.
		LCLeaderboard.createWithoutData(name).getAroundResults(currentUser.getObjectId(), 0, aroundCount, propertyKeys, null).subscribe(new Observer<LCLeaderboardResult>() {
			@Override
			public void onSubscribe(@NonNull Disposable d) {

			}

			@Override
			public void onNext(@NonNull LCLeaderboardResult leaderboardResult) {
				List<LCRanking> ranks = leaderboardResult.getResults();
				JSONArray array = new JSONArray();
				for (LCRanking rank : ranks) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("rank", rank.getRank());
						obj.put("value", rank.getStatisticValue());

						LCUser owner = rank.getUser();
						obj.put("name", owner.get("nickname"));
						obj.put("icon", owner.get("avatar"));

						array.put(obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Results are sent under AroundRankResults so the host can tell them from
				// getResults replies.
				if (m_Listener != null) {
					m_Listener.onCallFunc("AroundRankResults", array.toString());
				}
				Log.i("SXADS", "getAroundResults: " + array.toString());
			}

			@Override
			public void onError(@NonNull Throwable e) {
				if (m_Listener != null) {
					m_Listener.onCallFunc("AroundRankResults", "");
				}
				Log.i("SXADS", "getAroundResults err: " + e.getMessage());
			}

			@Override
			public void onComplete() {

			}
		});
	}
}
