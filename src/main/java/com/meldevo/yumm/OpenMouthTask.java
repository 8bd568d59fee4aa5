/*
 * Starts the mouth-opening phase; resetToIdle posts it after a random idle wait.
 */
package com.meldevo.yumm;

final class OpenMouthTask implements Runnable {
	final YummNativeActivity activity;
	OpenMouthTask(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void run() {
		activity.startOpenMouth();
	}
}
