/*
 * Opens the settings dialog when the settings view that onCreate wires it to is clicked.
 */
package com.meldevo.yumm;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
	final YummNativeActivity activity;
	SettingsClickListener(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void onClick(View v) {
		activity.showSettingsDialog();
	}
}
