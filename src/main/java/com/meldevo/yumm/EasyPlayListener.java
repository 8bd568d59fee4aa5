/*
 * Copies the settings dialog's difficulty choice into the activity's easyPlay flag, which
 * ShutMouthTask reads for its shut speed.
 */
package com.meldevo.yumm;

import android.widget.RadioGroup;

final class EasyPlayListener implements RadioGroup.OnCheckedChangeListener {
	final YummNativeActivity activity;
	EasyPlayListener(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.easyPlay = checkedId == R.id.radio1;
	}
}
