/*
 * Hides the activity's overlay image when a message whose what is 0 arrives. ResetAndShowTask
 * sends that message one second after the game starts.
 */
package com.meldevo.yumm;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class HideImageHandler extends Handler {
	final YummNativeActivity activity;
	HideImageHandler(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			activity.overlayView.setVisibility(View.GONE);
			break;
		}
		super.handleMessage(msg);
	}
}
