package com.jalretro.sxpluginsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's plug-in SDK: the host hands over its activity and listener,
 * plug-ins register for the user agreement and the activity's life cycle.
 */
public class SXPluginSDK {
	private static Activity s_Activity = null;
	private static SXPluginListener s_Listener = null;
	private static ISXUserAgreement s_UserAgreement = null;
	private static final List<ISXActivity> s_Activities = new ArrayList<>();

	public static void Init(Activity activity, SXPluginListener listener) {
		s_Activity = activity;
		s_Listener = listener;
		s_UserAgreement = null;
		s_Activities.clear();
	}

	public static Activity GetActivity() {
		return s_Activity;
	}

	public static SXPluginListener GetPluginListener() {
		return s_Listener;
	}

	public static void RegisterISXUserAgreement(ISXUserAgreement userAgreement) {
		s_UserAgreement = userAgreement;
	}

	public static ISXUserAgreement GetISXUserAgreement() {
		return s_UserAgreement;
	}

	public static void RegisterISXActivity(ISXActivity activity) {
		s_Activities.add(activity);
	}

	public static void RemoveISXActivity(ISXActivity activity) {
		s_Activities.remove(activity);
	}

	public static List<ISXActivity> GetISXActivities() {
		return s_Activities;
	}
}
