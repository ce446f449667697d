package com.jalretro.sxpluginsdk;

import org.json.JSONObject;

/** Stand-in for the host's plug-in SDK: what the host calls on a channel plug-in. */
public interface SXInterfaceOtherSDK {
	String GetSDKName();

	void Init(JSONObject data);
}
