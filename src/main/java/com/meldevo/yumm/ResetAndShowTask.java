/*
 * Puts the game in idle, starts the frame animation and asks hideHandler to hide the overlay 1000
 * ms later; onCreate queues it through the image view.
 */
package com.meldevo.yumm;

import android.os.Message;

final class ResetAndShowTask implements Runnable {
	final YummNativeActivity activity;
	ResetAndShowTask(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void run() {
		activity.resetToIdle();
		activity.animation.start();
		Message message = new Message();
        message.what = 0;
        activity.hideHandler.sendMessageDelayed(message, 1000);
	}
}
