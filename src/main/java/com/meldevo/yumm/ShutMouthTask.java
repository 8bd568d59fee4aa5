/*
 * Begins the shut after the player's press, posted by the activity 100 to 7099 ms later. It sets
 * subState 4, so a lift from then on counts as a release, and plays the short intro clip once.
 */
package com.meldevo.yumm;

final class ShutMouthTask implements Runnable {
	final YummNativeActivity activity;
	ShutMouthTask(YummNativeActivity activity) {
		this.activity = activity;
	}
	public final void run() {
		if (activity.state != YummNativeActivity.STATE_SHUTTING_MOUTH) {
			activity.subState = 4;
			activity.state = YummNativeActivity.STATE_SHUTTING_MOUTH;
			activity.animation.setFrameResIds(activity.shutMouthIntroFrames);
			if (activity.easyPlay) {
				// Easy mode picks 10 to under 26 fps, so the delay is 38 to 100 ms; normal picks
				// 12 to under 30, giving 33 to 83 ms.
				activity.animation.setDelay((int) (1000.0 / (10 + 16 * Math.random())));
			} else {
				activity.animation.setDelay((int) (1000.0 / (12 + 18 * Math.random())));
			}
			activity.animation.setLoopCount(FrameAnimation.PLAY_ONCE);
			activity.animation.start();
			activity.playSound((int) (5 * Math.random()) + 23, false);
		}
	}
}
