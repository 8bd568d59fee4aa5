/*
 * Tests FrameAnimation, a drawable shown in an ImageView, by playing three idle frames with the
 * choreographer paused and moving real time and the looper on with StartGame.play. A listener adds
 * to a field for every finished play, so counts from earlier animations in the same test carry
 * into later assertions.
 */
package com.meldevo.yumm;

import static com.meldevo.yumm.StartGame.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class FrameAnimationTest {
	/**
	 * Shared by every animation made in one test, so it only grows: the looped play leaves it at 2
	 * from the two earlier plays.
	 */
	private int finished;

	/** Plays the first three idle frames, 100 ms each, in a view on the screen. */
	private FrameAnimation play3(int loops) {
		// With the choreographer paused, frames come only as the looper is idled, which is what
		// play does.
		ShadowChoreographer.setPaused(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		activity.setContentView(view);
		FrameAnimation animation = new FrameAnimation(activity);
		animation.initBitmap();
		view.setImageDrawable(animation);
		animation.setListener(() -> finished++);
		animation.setFrameResIds(new int[] { R.drawable.idle_00001, R.drawable.idle_00002, R.drawable.idle_00003 });
		animation.setDelay(100);
		animation.setLoopCount(loops);
		animation.start();
		return animation;
	}

	/** Whether each channel of color is within 24 of rgb's, as JPEG and RGB_565 keep it. */
	static boolean near(int color, int rgb) {
		// Shifts of 0, 8 and 16 compare blue, green and red, and alpha is never compared;
		// 0xff3262c1 against 0x3060c0 differs by 1, 2 and 2, so it is near.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((color >> shift & 0xff) - (rgb >> shift & 0xff)) > 24)
				return false;
		return true;
	}

	@Test
	public void listsPlayOnceASetNumberOfTimesOrLooped() throws Exception {
		FrameAnimation once = play3(FrameAnimation.PLAY_ONCE);
		assertTrue(once.isRunning());
		// Three frames of 100 ms take 300 ms, so 500 ms ends the single play.
		play(500);
		assertEquals(1, finished);
		assertFalse(once.isRunning());

		FrameAnimation twice = play3(2);
		// The 1 is still the first play's: two loops need 600 ms, which 550 ms doesn't reach, but
		// the 900 ms reached by the next step does.
		play(550);
		assertEquals(1, finished);
		play(350);
		assertEquals(2, finished);
		assertFalse(twice.isRunning());

		FrameAnimation looped = play3(FrameAnimation.PLAY_LOOPED);
		// A looped play never finishes, so the count stays at 2.
		play(1000);
		assertEquals(2, finished);
		assertTrue(looped.isRunning());
		looped.stop();
		assertFalse(looped.isRunning());
	}

	@Test
	public void framesAreDecodedIntoTheBitmapThatIsDrawn() throws Exception {
		FrameAnimation animation = play3(FrameAnimation.PLAY_ONCE);
		Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		animation.draw(new Canvas(screen));
		// idle_00001 is blue with a white square at x 20 to 100, y 33 to 113
		assertTrue(near(screen.getPixel(300, 200), 0x3060c0));
		// The white square is checked exactly, while the blue background only has to be near its
		// colour.
		assertEquals(0xffffffff, screen.getPixel(60, 70));
	}
}
