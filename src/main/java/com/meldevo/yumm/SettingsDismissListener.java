/*
 * Saves the hideBlood and easyPlay flags to the activity's private preferences when the settings
 * dialog closes, so onCreate reads them back on the next launch.
 */
package com.meldevo.yumm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class SettingsDismissListener implements DialogInterface.OnDismissListener {
	final YummNativeActivity activity;
	SettingsDismissListener(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void onDismiss(DialogInterface dialog) {
		SharedPreferences.Editor editor = activity.getSharedPreferences(activity.prefsName,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(activity.hideBloodKey, activity.hideBlood);
		editor.putBoolean(activity.easyPlayKey, activity.easyPlay);
		// commit writes synchronously, and this is the only place the dialog's changes reach
		// storage.
		editor.commit();

	}
}
