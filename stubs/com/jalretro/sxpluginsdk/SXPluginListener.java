package com.jalretro.sxpluginsdk;

/** Stand-in for the host's plug-in SDK: how a plug-in answers the game. */
public interface SXPluginListener {
	void onCallFunc(String name, String data);
}
