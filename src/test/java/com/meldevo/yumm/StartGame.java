/*
 * Launches the manifest's launcher activity under Robolectric and drives it with real time, and
 * the same helpers serve YummNativeActivityTest. launch must come first because it pauses the
 * choreographer, and after that play is the only thing that moves frames and timers on. touch
 * places events on the art, and frames, sounds and vibration read back what the game showed,
 * played and vibrated. The start test runs the steps of the play property through these and prints
 * a line whenever what they read changes.
 */
package com.meldevo.yumm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game's start: launches the manifest's launcher activity, YummNativeActivity, in Robolectric,
 * which stands in for Android, and plays it in real time, printing what the player sees and hears
 * and saving the last screen to target/screen.png. Run it with
 * {@code mvn test -Dtest=StartGame -Dplay="wait 3000, tap 50 50, wait 2000"}: touches are at percent
 * of the 320x480 art ("down", "move", "up" or "tap"), "pause" and "resume" leave the screen and come
 * back. Without -Dplay it watches the game idle for 4 s.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	/**
	 * The class comes by name from the launch intent at run time, so the cast can't be checked.
	 */
	@SuppressWarnings("unchecked")
	static ActivityController<YummNativeActivity> launch() throws ClassNotFoundException {
		// Frames come on the looper's vsync, as on a device, rather than at once whenever the
		// frame polling posts its next callback.
		ShadowChoreographer.setPaused(true);
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage gives null when the package has no launcher activity, and then
		// the next line throws a NullPointerException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<YummNativeActivity> controller = Robolectric.buildActivity(
				(Class<YummNativeActivity>) Class.forName(intent.getComponent().getClassName()), intent);
		controller.setup();
		// the first frame attaches the views, the next runs what onCreate posted: the game idles
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return controller;
	}

	/** Moves real time and the looper on together: frames follow the one, timers the other. */
	static void play(long ms) throws InterruptedException {
		// idled records how far the looper has been moved, so each pass idles it by exactly the
		// real time since the last one. The loop ends only once at least ms has passed, so a call
		// can run over by up to one pass.
		long start = System.nanoTime() / 1000000, idled = start;
		while (idled - start < ms) {
			Thread.sleep(5);
			long now = System.nanoTime() / 1000000;
			ShadowLooper.idleMainLooper(now - idled, TimeUnit.MILLISECONDS);
			idled = now;
		}
	}

	static void touch(YummNativeActivity activity, int action, double x, double y) {
		float scale = activity.animation.getScale();
		// Percent becomes art pixels at 3.2 per percent across the 320-wide art and 4.8 down the
		// 480-tall art, plus half a percent to land mid-cell. The game's scale and vertical offset
		// then map this to the screen: x 50 gives 50.5 × 3.2 = 161.6 art pixels, times scale.
		MotionEvent event = MotionEvent.obtain(0, 0, action, (float) ((x + 0.5) * 3.2 * scale),
				(float) ((y + 0.5) * 4.8 * scale + activity.animation.getOffsetY()), 0);
		activity.dispatchTouchEvent(event);
		// The event came from the pool through obtain and is handed back once dispatch returns.
		event.recycle();
	}

	/** The animation of the frame last decoded and drawn, e.g. "idle" for idle_00012. */
	static String frames(YummNativeActivity activity) {
		int id = ReflectionHelpers.getField(activity.animation, "lastResId");
		// A lastResId of 0 or less means no frame has been decoded yet, which gives an empty
		// string; otherwise trailing digits are cut, so idle_00012 becomes idle.
		return id <= 0 ? "" : activity.getResources().getResourceEntryName(id).replaceAll("_\\d+$", "");
	}

	/** The sound groups played since the last call, e.g. "idle" for raw/idle_3. */
	static List<String> sounds(YummNativeActivity activity) {
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
		List<String> played = new ArrayList<>();
		// Only ids in this fixed range are checked, so a sound with an id outside it is never
		// reported.
		for (int id = 0x7f050000; id <= 0x7f05002e; id++)
			if (pool.wasResourcePlayed(id))
				played.add(activity.getResources().getResourceEntryName(id).replaceAll("_\\d+$", ""));
		// Clearing the record makes each call report only what played since the previous one. The
		// tests call this once and discard the result to start afresh.
		pool.clearPlayed();
		return played;
	}

	static long vibration(YummNativeActivity activity) {
		// This reads the length of the vibration the shadow last recorded. report resets the
		// shadow, so the same vibration isn't printed twice.
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	private long started;
	/**
	 * The last state line printed. Comparing against it lets report print only what changed.
	 */
	private String seen = "";

	@Test
	public void start() throws Exception {
		ActivityController<YummNativeActivity> controller = launch();
		YummNativeActivity activity = controller.get();
		started = System.currentTimeMillis();
		// Without the property, the run is a single wait of 4000 ms. Steps are split on commas and
		// their words on whitespace.
		for (String step : System.getProperty("play", "wait 4000").split(",")) {
			String[] word = step.trim().split("\\s+");
			report(activity, step.trim());
			switch (word[0]) {
			case "wait":
				// A wait advances in 10 ms slices with a report after each, so changes print with
				// roughly 10 ms accuracy.
				for (long t = 0; t < Long.parseLong(word[1]); t += 10) {
					play(10);
					report(activity, null);
				}
				break;
			case "pause":
				controller.pause();
				break;
			case "resume":
				controller.resume();
				break;
			default:
				// A touch step needs two numbers after its word: a missing one throws
				// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
				// Any word other than up or move presses down, so an unknown word acts like down.
				int x = Integer.parseInt(word[1]), y = Integer.parseInt(word[2]);
				if (!word[0].equals("up") && !word[0].equals("move"))
					touch(activity, MotionEvent.ACTION_DOWN, x, y);
				if (word[0].equals("move"))
					touch(activity, MotionEvent.ACTION_MOVE, x, y);
				if (word[0].equals("up") || word[0].equals("tap"))
					touch(activity, MotionEvent.ACTION_UP, x, y);
			}
			// Each step gets 10 ms afterwards so work it posted runs before the next step.
			play(10);
		}
		report(activity, null);
		View screen = activity.getWindow().getDecorView();
		// The whole decor view is drawn, overlay included, at its own size rather than at the
		// art's size.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void report(YummNativeActivity activity, String step) {
		String now = "frames " + frames(activity) + " (state " + activity.state + "), overlay "
				+ (activity.overlayView.getVisibility() == View.VISIBLE ? "shown" : "gone") + ", hits:misses "
				+ activity.animation.getHitCount() + ":" + ReflectionHelpers.getField(activity.animation, "missCount")
				+ (activity.animation.isRunning() ? "" : ", frames stopped");
		List<String> heard = sounds(activity);
		long vibrated = vibration(activity);
		// After a reset the next report reads 0 unless a new vibration happened in between.
		if (vibrated > 0)
			ShadowVibrator.reset();
		// A step line always prints; a plain tick prints only when the state line changed, a sound
		// played or the device vibrated.
		if (step == null && now.equals(seen) && heard.isEmpty() && vibrated == 0)
			return;
		// Time is given in seconds since the test started. The state text is left out when it
		// matches the previous line.
		System.out.printf("%6.2f s  %s%s%s%s%n", (System.currentTimeMillis() - started) / 1000.0,
				step == null ? "" : "> " + step + ": ", now.equals(seen) ? "" : now,
				heard.isEmpty() ? "" : ", sound " + heard, vibrated > 0 ? ", vibrated " + vibrated + " ms" : "");
		seen = now;
	}
}
