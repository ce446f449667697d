package com.jalretro.sxpluginsdk;

import android.content.Intent;

/** Stand-in for the host's plug-in SDK: the activity's life cycle, forwarded to a plug-in. */
public interface ISXActivity {
	void registerSXPluginActivity();

	void removeSXPluginActivity();

	boolean onActivityBackPressed();

	void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onActivityStart();

	void onActivityStop();

	void onActivityResume();

	void onActivityDestroy();

	void onActivityPause();
}
