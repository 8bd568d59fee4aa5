/*
 * Mirrors the settings toggle into the activity's hideBlood flag, inverted, so that a checked
 * toggle means blood is shown.
 */
package com.meldevo.yumm;

import android.widget.CompoundButton;

final class HideBloodListener implements CompoundButton.OnCheckedChangeListener {
	final YummNativeActivity activity;
	HideBloodListener(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		activity.hideBlood = !isChecked;
	}
}
