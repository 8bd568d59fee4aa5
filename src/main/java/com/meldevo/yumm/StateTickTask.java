/*
 * Continues a looped sound: playSound posts this task for when the current sound ends, and it
 * plays the next idle or counting sound only while unpaused and still in that state.
 */
package com.meldevo.yumm;

final class StateTickTask implements Runnable {
	final YummNativeActivity activity;
	StateTickTask(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void run() {
		if (!activity.paused) {
			switch (activity.state) {
			case YummNativeActivity.STATE_INITIAL_POSE:
				activity.playIdleLoop();
				break;
			case YummNativeActivity.STATE_OPEN_IDLE_SEQUENCE:
				activity.playCountingLoop();
				break;
			}
		}
	}
}
