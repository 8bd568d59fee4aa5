/*
 * Tests the game's rounds, settings and pausing by launching the activity as the start does,
 * touching at percent of the art and advancing real time. Each start replaces the shared
 * controller and game, so a test can launch again midway. until polls a condition between 10 ms
 * steps and fails with the current state and frames once its time is up. The tests check state
 * constants, the frame group last drawn, the sound groups played since the last check, and private
 * fields read by reflection.
 */
package com.meldevo.yumm;

import static com.meldevo.yumm.FrameAnimationTest.near;
import static com.meldevo.yumm.StartGame.frames;
import static com.meldevo.yumm.StartGame.launch;
import static com.meldevo.yumm.StartGame.play;
import static com.meldevo.yumm.StartGame.sounds;
import static com.meldevo.yumm.StartGame.touch;
import static com.meldevo.yumm.StartGame.vibration;
import static com.meldevo.yumm.YummNativeActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Plays each job of the game through YummNativeActivity as the start launches it. */
@RunWith(RobolectricTestRunner.class)
public class YummNativeActivityTest {
	private ActivityController<YummNativeActivity> controller;
	/**
	 * Every helper acts on whichever activity start launched last; start itself never ends the
	 * previous one.
	 */
	private YummNativeActivity game;

	private void start() throws Exception {
		controller = launch();
		game = controller.get();
	}

	private void until(BooleanSupplier condition, long ms) throws Exception {
		// The condition is checked before each 10 ms step, and the test fails once t reaches ms
		// without it holding: a limit of 2000 allows up to 200 steps.
		for (long t = 0; !condition.getAsBoolean(); t += 10) {
			assertTrue("timed out in state " + game.state + " showing " + frames(game), t < ms);
			play(10);
		}
	}

	private void tap(int x, int y) {
		// Down and up are sent with no time between them.
		touch(game, MotionEvent.ACTION_DOWN, x, y);
		touch(game, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps to open the mouth and waits until it is open and counting. */
	private void openMouth() throws Exception {
		tap(10, 10);
		until(() -> game.state == STATE_OPEN_IDLE_SEQUENCE, 2000);
	}

	private void holdCounter() throws Exception {
		openMouth();
		// The press is held and not lifted here; the calling test decides when to release it.
		touch(game, MotionEvent.ACTION_DOWN, 50, 50);
		assertEquals(STATE_TAPPED_COUNTER_PRESSED, game.state);
		// 20 ms lets the counting frame get decoded and the counter sound be recorded.
		play(20);
		assertEquals("counting", frames(game));
		assertTrue(sounds(game).contains("counter"));
	}

	private String message(int color) {
		// Checks the colour of the big text paint first, then returns the message text.
		Paint paint = ReflectionHelpers.getField(game.animation, "bigTextPaint");
		assertEquals(color, paint.getColor());
		return ReflectionHelpers.getField(game.animation, "message");
	}

	private int pixel(int x, int y) {
		// Only the animation drawable is drawn, not the window's views, so the pixels show the
		// frames and the badges.
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		game.animation.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}

	@Test
	public void startIdlesAndHidesTheOverlay() throws Exception {
		start();
		assertSame(game.animation, ((ImageView) game.findViewById(R.id.animation)).getDrawable());
		assertEquals(STATE_INITIAL_POSE, game.state);
		// The idle sound is already recorded when launch returns, before any play.
		assertTrue(sounds(game).contains("idle"));
		play(200);
		assertEquals("idle", frames(game));
		assertTrue(near(pixel(300, 200), 0x3060c0));
		assertEquals(View.VISIBLE, game.overlayView.getVisibility());
		play(900);
		// The overlay is still shown at 200 ms and gone by 1100 ms.
		assertEquals(View.GONE, game.overlayView.getVisibility());
	}

	@Test
	public void mouthOpensOnItsTimerAndOnATap() throws Exception {
		start();
		// With no touch at all, the mouth opens within 8.5 s.
		until(() -> game.state == STATE_OPENING_MOUTH, 8500);
		assertTrue(sounds(game).contains("open_mouth"));
		play(50);
		assertEquals("open_mouth", frames(game));

		// This second launch replaces game, so the tap goes to a fresh activity.
		start();
		tap(10, 10);
		assertEquals(STATE_OPENING_MOUTH, game.state);
		until(() -> game.state == STATE_OPEN_IDLE_SEQUENCE, 1000);
		assertEquals("open_idle", frames(game));
		assertTrue(sounds(game).contains("open_count"));
	}

	@Test
	public void notPressingTheCounterPointsTwiceThenClosesTheMouth() throws Exception {
		start();
		openMouth();
		// Pressing at 10, 90 instead of on the counter while the mouth is open counts as a wrong
		// count.
		touch(game, MotionEvent.ACTION_DOWN, 10, 90);
		assertEquals(STATE_WRONG_COUNT, game.state);
		assertTrue(sounds(game).contains("point"));
		play(50);
		assertEquals("point_into_mouth", frames(game));
		touch(game, MotionEvent.ACTION_UP, 10, 90);
		until(() -> game.state == STATE_OPEN_IDLE_SEQUENCE, 2000);
		// The mouth goes back to open idle and then points a second time, and only after that does
		// it close.
		until(() -> game.state == STATE_WRONG_COUNT, 4000);
		until(() -> game.state == STATE_OPEN_IDLE_SEQUENCE, 2000);
		until(() -> game.state == STATE_CLOSED_MOUTH_ANIMATING, 4000);
		assertTrue(sounds(game).contains("close"));
		play(50);
		assertEquals("close_mouth", frames(game));
		until(() -> game.state == STATE_INITIAL_POSE, 1000);
		assertEquals(0, game.animation.getHitCount());
	}

	@Test
	public void roundsAreWonByLettingGoAsTheMouthShutsAndLostOtherwiseAndScored() throws Exception {
		start();
		holdCounter();
		// Releasing the held counter while the mouth is shutting wins the round.
		until(() -> game.state == STATE_SHUTTING_MOUTH, 10000);
		touch(game, MotionEvent.ACTION_UP, 50, 50);
		until(() -> game.state == STATE_WIN_ANIMATING, 3000);
		assertTrue(sounds(game).contains("win"));
		assertEquals(1, game.animation.getHitCount());
		assertEquals(game.getString(R.string.sys_yumm_message), message(Color.GREEN));
		assertEquals(0L, vibration(game));
		until(() -> game.state == STATE_INITIAL_POSE, 3500);

		holdCounter();
		// Holding on past the shutting mouth ends in a chop and a 300 ms vibration.
		until(() -> game.state == STATE_CHOP_SEQUENCE, 11000);
		assertEquals(300L, vibration(game));
		play(50);
		assertEquals("chop", frames(game));
		until(() -> game.state == STATE_LOST_ANIMATION, 1000);
		assertTrue(sounds(game).contains("lose"));
		assertEquals(1, (int) ReflectionHelpers.getField(game.animation, "missCount"));
		assertEquals(game.getString(R.string.sys_fail_message), message(Color.RED));
		touch(game, MotionEvent.ACTION_UP, 50, 50);
		until(() -> game.state == STATE_INITIAL_POSE, 3500);

		holdCounter();
		// Releasing at subState 3, before the mouth shuts, closes the mouth and loses the round.
		until(() -> game.subState == 3, 2500);
		touch(game, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(STATE_CLOSED_MOUTH_ANIMATING, game.state);
		until(() -> game.state == STATE_LOST_ANIMATION, 1000);
		assertEquals("you_lost", frames(game));
		assertEquals(2, (int) ReflectionHelpers.getField(game.animation, "missCount"));
		assertEquals(1, game.animation.getHitCount());

		// the badges show the score until the miss badge is tapped
		assertTrue(near(pixel(100, 455), 0x203080));
		assertTrue(near(pixel(260, 455), 0x901818));
		tap(78, 94);
		assertEquals(0, game.animation.getHitCount());
		assertEquals(0, (int) ReflectionHelpers.getField(game.animation, "missCount"));
		assertFalse(near(pixel(100, 455), 0x203080));
		// The two texts are joined with nothing between them, so together they must read 0:0.
		assertEquals("0:0", ReflectionHelpers.getField(game.animation, "hitText") + ""
				+ ReflectionHelpers.getField(game.animation, "missText"));
	}

	@Test
	public void fiveMovesOverTheBellyTickle() throws Exception {
		start();
		touch(game, MotionEvent.ACTION_DOWN, 40, 75);
		// Moves at 41 to 44 percent, 3.2 art pixels apart, leave the pose unchanged.
		for (int x = 41; x <= 44; x++)
			touch(game, MotionEvent.ACTION_MOVE, x, 75);
		assertEquals(STATE_INITIAL_POSE, game.state);
		// The fifth move after the press starts the tickle.
		touch(game, MotionEvent.ACTION_MOVE, 45, 75);
		assertEquals(STATE_TICKLING, game.state);
		assertTrue(sounds(game).contains("tickle"));
		touch(game, MotionEvent.ACTION_UP, 45, 75);
		play(50);
		assertEquals("tickling", frames(game));
		until(() -> game.state == STATE_INITIAL_POSE, 3500);
		// sounds was cleared when the tickle began, so returning to the pose must have played
		// nothing but idle.
		assertEquals(Arrays.asList("idle"), sounds(game));
		play(50);
		assertEquals("idle", frames(game));
		until(() -> game.subState == 0, 2000);
	}

	@Test
	public void settingsArePresetSavedAndReadOnTheNextStart() throws Exception {
		start();
		game.findViewById(R.id.settings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ToggleButton blood = dialog.findViewById(R.id.toggleButton1);
		// Fresh settings start with the blood toggle checked and the first radio button selected.
		assertTrue(blood.isChecked());
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio0)).isChecked());
		blood.performClick();
		dialog.findViewById(R.id.radio1).performClick();
		dialog.onBackPressed();
		// Lets work posted on the main looper by the dismissal run before the preferences are
		// read.
		ShadowLooper.idleMainLooper();
		assertTrue(game.getSharedPreferences("yumm", Context.MODE_PRIVATE).getBoolean("hide_blood", false));
		assertTrue(game.getSharedPreferences("yumm", Context.MODE_PRIVATE).getBoolean("easy_play", false));
		// The first activity is torn down, so the next launch can get these settings only from the
		// preferences.
		controller.pause().stop().destroy();

		start();
		game.findViewById(R.id.settings).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertFalse(((ToggleButton) dialog.findViewById(R.id.toggleButton1)).isChecked());
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio1)).isChecked());
		dialog.dismiss();
		holdCounter();
		// With easy play saved, holding through ends in the shut mouth rather than the chop, still
		// with a 300 ms vibration.
		until(() -> game.state == STATE_SHUT_MOUTH_SEQUENCE, 11000);
		assertEquals(300L, vibration(game));
		play(50);
		assertEquals("shut_mouth", frames(game));
	}

	@Test
	public void pauseStopsFramesTimersAndSoundAndResumeIdlesAgain() throws Exception {
		start();
		controller.pause();
		assertFalse(game.animation.isRunning());
		// The id is kept as a string, so the check after the pause compares values and not boxed
		// objects.
		String frame = ReflectionHelpers.getField(game.animation, "lastResId").toString();
		sounds(game);
		play(300);
		// Nine seconds of looper time passes the 8.5 s mouth timer, so an unchanged state shows
		// the timers stopped while paused.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(frame, ReflectionHelpers.getField(game.animation, "lastResId").toString());
		assertEquals(STATE_INITIAL_POSE, game.state);
		assertTrue(sounds(game).isEmpty());

		controller.resume();
		assertTrue(game.animation.isRunning());
		assertTrue(sounds(game).contains("idle"));
		play(300);
		assertNotEquals(frame, ReflectionHelpers.getField(game.animation, "lastResId").toString());
	}

	@Test
	public void loopingSoundsRestartOnlyWhileTheirStateLasts() throws Exception {
		start();
		sounds(game);
		// Only the looper moves here, not real time, so any sound played came from timers; 600 ms
		// of it replays idle and nothing else.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("idle"), sounds(game));

		openMouth();
		sounds(game);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// Once the mouth is open, the looping sound that restarts is open_count, and idle no
		// longer plays.
		assertEquals(Arrays.asList("open_count"), sounds(game));
	}
}
