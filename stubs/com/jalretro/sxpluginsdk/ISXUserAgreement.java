package com.jalretro.sxpluginsdk;

/** Stand-in for the host's plug-in SDK: told when the player agrees to the user agreement. */
public interface ISXUserAgreement {
	void onAgreeUserAgreement();
}
