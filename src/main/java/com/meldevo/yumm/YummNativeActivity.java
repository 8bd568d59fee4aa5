/*
 * Runs a tap-and-release game drawn as a frame animation with sounds. The state field picks what
 * onFinished does when a one-shot clip ends, and subState picks what onTouchEvent does with a
 * press, lift or move. Delayed steps share one Handler under two tokens: this for game timers,
 * cleared by cancelPendingCallbacks, and soundPool for sound-loop ticks, cleared by stopSound. A
 * round goes idle, opening, open idle, a press on the tap area, a random wait, then the shut, and
 * is won only if the finger lifted after the shut began. onCreate loads settings, frames and
 * sounds once and fits the 320 by 480 picture to the screen.
 */
package com.meldevo.yumm;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.andwy.biz.AbstractBizActivity;

public class YummNativeActivity extends AbstractBizActivity implements
		FrameAnimationListener {

	/**
	 * Values of state, compared only for equality; their numbers do not follow the order of play.
	 */
	static final int STATE_INITIAL_POSE = 0x0000;
	static final int STATE_OPENING_MOUTH = 0x0001;
	static final int STATE_OPEN_IDLE_SEQUENCE = 0x0002;
	static final int STATE_CLOSED_MOUTH_ANIMATING = 0x0003;
	static final int STATE_TAPPED_COUNTER_PRESSED = 0x0004;
	static final int STATE_WRONG_COUNT = 0x0005;
	static final int STATE_SHUTTING_MOUTH = 0x0007;
	static final int STATE_SHUT_MOUTH_SEQUENCE = 0x0006;
	static final int STATE_LOST_ANIMATION = 0x0009;
	static final int STATE_LOST_REMAINING_POSE = 0x000a;
	static final int STATE_CHOP_SEQUENCE = 0x0008;
	static final int STATE_TICKLING = 0x000c;
	static final int STATE_WIN_ANIMATING = 0x000b;
	/**
	 * Also read and written by ShutMouthTask and StateTickTask, so state changes here must stay in
	 * step with them.
	 */
	int state;
	/**
	 * Values set below: 0 idle, 1 opening, 2 open idle, 3 waiting after a press, 4 shut started, 5
	 * closing or shutting at a round's end, 6 close after counting ran out, 7 counting press, 8
	 * tickling, 9 after tickling.
	 */
	int subState;
	/**
	 * Counted scaled moves over a tickle area since the last press; the fifth starts tickling.
	 */
	private int tickleCount;

	/**
	 * Drawable ids per clip, filled by loadFrames in onCreate; 0 marks a frame whose resource was
	 * not found.
	 */
	private int[] idleFrames;
	private int[] openMouthFrames;
	private int[] openIdleFrames;
	private int[] closeMouthFrames;
	private int[] countingFrames;
	private int[] pointIntoMouthFrames;
	private int[] shutMouthFrames;
	int[] shutMouthIntroFrames;
	private int[] chopFrames;
	private int[] loseFrames;
	private int[] chopLoseFrames;
	private int[] winFrames;
	private int[] tickleFrames;

	/**
	 * Set true by a lift in subState 4 and cleared by a press in subState 2 or a held lift in 1,
	 * 2, 5 or 6; onFinished reads it to pick win or loss.
	 */
	private boolean pendingRelease; // to detect when the player has released
									// the chopper

	YummAnimation animation;
	ImageView overlayView;

	private SoundPool soundPool;
	/**
	 * Maps each playSound index to the sample id SoundPool.load returned.
	 */
	private HashMap<Integer, Integer> soundIds;
	/**
	 * Keys in the preferences file named by prefsName; the hide_blood and easy_play entries are
	 * read in onCreate and written by SettingsDismissListener.
	 */
	final String facebookKey = "facebook";
	final String dontTellKey = "dont_tell";
	final String easyPlayKey = "easy_play";
	final String hideBloodKey = "hide_blood";
	final String prefsName = "yumm";
	/**
	 * Estimated length in ms per sound index, used to time the next looped sound; onCreate fills
	 * the first 47 of the 100 slots.
	 */
	private int[] soundDurations = new int[100];
	boolean hideBlood, easyPlay;
	/**
	 * Open-idle cycles counted by advanceCounting; the third closes the mouth.
	 */
	private int idleCount = 0;

	// various rectangles on the picture we care about
	private Rect tapRect = new Rect(31, 31, 78, 66);
	/**
	 * Rect coordinates are percentages of the picture's width and height, as computed in
	 * onTouchEvent; the high rect applies while idle, the low one in open idle.
	 */
	private Rect tickleRectLow = new Rect(17, 71, 77, 85);
	private Rect tickleRectHigh = new Rect(17, 58, 77, 82);
	private Handler handler = new Handler();
	/**
	 * Keeps onCreate's setup to one run per instance.
	 */
	private boolean initialized = false;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Set between onPause and onResume; onFinished, StateTickTask and playSound do nothing while
	 * it is true.
	 */
	boolean paused = false;

	/**
	 * True while a press that started counting is down.
	 */
	private boolean touchHeld;

	/**
	 * Last scaled touch point; moves that leave it unchanged do not count toward tickling.
	 */
	private Point lastTouch = new Point(0, 0);

	Handler hideHandler = new HideImageHandler(this);
	private Runnable stateTask = new StateTickTask(this);
	/**
	 * Stream of the sound now playing, or -1 when none.
	 */
	private int streamId = -1;

	/**
	 * Returns the byte count reported by available(), or 0 if opening or reading throws.
	 */
	private int getRawResourceSize(int id) {
		InputStream inputStream = null;
		int size = 0;
		try {
			inputStream = getResources().openRawResource(id);
			size = inputStream.available();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return size;
	}

	/**
	 * Stops the current sound first, so one stream is tracked at a time. With loop set,
	 * StateTickTask runs 50 ms after the estimated length and plays the next sound of the same
	 * loop.
	 */
	final void playSound(int id, boolean loop) {
		stopSound();

		if (!paused) {
			AudioManager audioManager = (AudioManager) this
					.getSystemService(AUDIO_SERVICE);

			int currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// A 0 to 1 fraction of the music stream's volume, e.g. 7 of 15 gives about 0.47 on
			// both channels.
			float volume = (float) currentVolume / maxVolume;
			streamId = soundPool.play(soundIds.get(id), volume, volume, 1, 0, 1f);

			// SoundPool returns 0 when it could not play the sample, e.g. one still loading.
			if (streamId == 0) {
				System.err.println("Sound not ready");
			}

			if (loop) {
				// Posted under the soundPool token so stopSound, not cancelPendingCallbacks,
				// removes it.
				handler.postAtTime(stateTask, soundPool,
						SystemClock.uptimeMillis() + 50 + soundDurations[id]);
			}
		}
	}

	/**
	 * Plays the loss clip once, the variant continuing from the chop frames when afterChop is set,
	 * with loss sounds 39 to 42; its end returns to idle.
	 */
	private void startLoseAnimation(boolean afterChop) {
		state = STATE_LOST_ANIMATION;
		animation.setFrameResIds(afterChop ? chopLoseFrames : loseFrames);
		animation.setDelay(FrameAnimation.DELAY_24FPS);
		animation.setLoopCount(FrameAnimation.PLAY_ONCE);
		animation.start();
		playSound((int) (4 * Math.random()) + 39, false);
		animation.recordMiss();
	}

	private int[] loadFrames(String patternString, int first, int last) {
		return appendFrames(null, patternString, first, last);
	}

	/**
	 * Returns a new array of originalFrames followed by the ids for numbers first through last in
	 * patternString; 25 ids plus 25..59 gives 60.
	 */
	private int[] appendFrames(int[] originalFrames, String patternString,
			int first, int last) {
		int originalSize = originalFrames == null ? 0 : originalFrames.length;
		int frames[] = new int[originalSize + 1 + last - first];
		if (originalFrames != null) {
			System.arraycopy(originalFrames, 0, frames, 0, originalFrames.length);
		}
		int counter = originalSize;
		for (int i = first; i <= last; i++) {
			String imageName = String.format(patternString, i);
			// Looks the name up among this package's drawables at run time; a missing one yields
			// 0, which is kept.
			frames[counter] = getResources().getIdentifier(imageName, "drawable",
					getPackageName());

			if (frames[counter] == 0) {
				System.err.println("Resource not found: "
						+ imageName);
			}
			counter++;
		}
		return frames;
	}

	private void cancelPendingCallbacks() {
		// Removes only game timers posted under this; sound-loop ticks survive.
		handler.removeCallbacksAndMessages(this);
	}

	/**
	 * Enters subState 2, where a press in tapRect starts counting, and loops the clip 2 to 5
	 * times; the end calls advanceCounting.
	 */
	private void startOpenIdleSequence() {
		cancelPendingCallbacks();
		state = STATE_OPEN_IDLE_SEQUENCE;
		subState = 2;
		animation.setFrameResIds(openIdleFrames);
		animation.setDelay(FrameAnimation.DELAY_24FPS);
		animation.setLoopCount((int) (2 + 4 * Math.random()));
		animation.start();
		playCountingLoop();
	}

	/**
	 * Clearing timers first drops any pending open or shut. The mouth then opens after a random
	 * 2000 to 7999 ms.
	 */
	final void resetToIdle() {
		cancelPendingCallbacks();
		state = STATE_INITIAL_POSE;
		subState = 0;
		playIdleLoop();
		animation.setFrameResIds(idleFrames);
		animation.setDelay(FrameAnimation.DELAY_24FPS);
		animation.setLoopCount(FrameAnimation.PLAY_LOOPED);
		animation.start();
		idleCount = 0;
		touchHeld = false;

		handler.postAtTime(openMouthAction, this, SystemClock.uptimeMillis()
				+ (int) (2000 + 6000 * Math.random()));
	}

	/**
	 * The guard keeps the timer and a lift in subState 0 from restarting the clip; opening sounds
	 * are 6 to 10.
	 */
	final void startOpenMouth() {
		if (state != STATE_OPENING_MOUTH) {
			this.state = STATE_OPENING_MOUTH;
			subState = 1;
			animation.setFrameResIds(openMouthFrames);
			animation.setDelay(FrameAnimation.DELAY_24FPS);
			animation.setLoopCount(FrameAnimation.PLAY_ONCE);
			animation.start();
			playSound((int) (5 * Math.random()) + 6, false);
		}
	}

	/**
	 * Calls one and two play the pointing clip with sounds 16 to 18, after which onFinished
	 * reopens open idle; the third closes with subState 6, which ends in idle, not a loss.
	 */
	private void advanceCounting() {
		idleCount++;
		if (idleCount > 2) {
			state = STATE_CLOSED_MOUTH_ANIMATING;
			subState = 6;
			animation.setFrameResIds(closeMouthFrames);
			animation.setDelay(FrameAnimation.DELAY_24FPS);
			animation.setLoopCount(FrameAnimation.PLAY_ONCE);
			animation.start();
			playCloseCue();
		} else {
			state = STATE_WRONG_COUNT;
			animation.setFrameResIds(pointIntoMouthFrames);
			animation.setDelay(FrameAnimation.DELAY_24FPS);
			animation.setLoopCount(FrameAnimation.PLAY_ONCE);
			animation.start();
			playSound((int) (3 * Math.random()) + 16, false);
		}
	}

	/**
	 * Close cue sounds are 28 to 34.
	 */
	private void playCloseCue() {
		playSound((int) (7 * Math.random()) + 28, false);
	}

	/**
	 * Idle loop sounds are 0 to 5.
	 */
	final void playIdleLoop() {
		playSound((int) (6 * Math.random()) + 0, true);
	}

	/**
	 * Counting loop sounds are 11 to 15.
	 */
	final void playCountingLoop() {
		playSound((int) (5 * Math.random()) + 11, true);
	}

	/**
	 * Runs when a one-shot clip ends and starts the next phase from the state that finished.
	 */
	@Override
	public final void onFinished() {
		if (!paused) {
			switch (state) {
			case STATE_WRONG_COUNT:
				startOpenIdleSequence();
				break;
			case STATE_OPENING_MOUTH:
				startOpenIdleSequence();
				break;
			case STATE_WIN_ANIMATING:
				resetToIdle();
				if (animation.getHitCount() % 5 == 0) {
					SharedPreferences prefs = getSharedPreferences(prefsName,
							MODE_PRIVATE);
					if (!prefs.getBoolean(dontTellKey, false)) {
					}
				}
				break;
			case STATE_OPEN_IDLE_SEQUENCE:
				advanceCounting();
				break;
			case STATE_CLOSED_MOUTH_ANIMATING:
				// subState 6 is the close after counting ran out and returns to idle; 5, from a
				// lift while waiting, is a loss.
				if (subState != 6) {
					startLoseAnimation(false);
				} else {
					resetToIdle();
				}
				break;
			// After the counting clip, loop open idle in subState 3 and post the shut 100 to 7099
			// ms later; a lift before it fires closes the mouth.
			case STATE_TAPPED_COUNTER_PRESSED:
				cancelPendingCallbacks();
				subState = 3;
				int holdFor = (int) (100 + 7000 * Math.random());

				state = STATE_OPEN_IDLE_SEQUENCE;
				animation.setFrameResIds(openIdleFrames);
				animation.setDelay(FrameAnimation.DELAY_24FPS);
				animation.setLoopCount(FrameAnimation.PLAY_LOOPED);
				animation.start();
				playCountingLoop();

				handler.postAtTime(shutMouthAction, this,
						SystemClock.uptimeMillis() + holdFor);

				break;
			case STATE_INITIAL_POSE:
				// Only the idle pass after tickling, subState 9, acts here, restarting normal
				// idle.
				if (subState != 9) {
					break;
				} else {
					resetToIdle();
					break;
				}
			// With no release yet the phone vibrates 300 ms and the chop clip plays, or the shut
			// clip when hideBlood is set; a released finger gets the shut clip.
			case STATE_SHUTTING_MOUTH:
				subState = 5;
				if (!pendingRelease) {
					((Vibrator) getSystemService(VIBRATOR_SERVICE))
							.vibrate(300);
					if (hideBlood) {
						state = STATE_SHUT_MOUTH_SEQUENCE;
						animation.setFrameResIds(shutMouthFrames);
						animation.setDelay(FrameAnimation.DELAY_24FPS);
						animation.setLoopCount(FrameAnimation.PLAY_ONCE);
						animation.start();
					} else {
						state = STATE_CHOP_SEQUENCE;
						animation.setFrameResIds(chopFrames);
						animation.setDelay(FrameAnimation.DELAY_24FPS);
						animation.setLoopCount(FrameAnimation.PLAY_ONCE);
						animation.start();
					}
				} else {
					state = STATE_SHUT_MOUTH_SEQUENCE;
					animation.setFrameResIds(shutMouthFrames);
					animation.setDelay(FrameAnimation.DELAY_24FPS);
					animation.setLoopCount(FrameAnimation.PLAY_ONCE);
					animation.start();
				}
				break;
			case STATE_SHUT_MOUTH_SEQUENCE:
			case STATE_CHOP_SEQUENCE:
				boolean afterChop = state == STATE_CHOP_SEQUENCE;
				// A release wins with sounds 35 to 38 and a recorded hit; otherwise the loss
				// plays.
				if (!pendingRelease) {
					startLoseAnimation(afterChop);
				} else {
					state = STATE_WIN_ANIMATING;
					animation.setFrameResIds(winFrames);
					animation.setDelay(FrameAnimation.DELAY_24FPS);
					animation.setLoopCount(FrameAnimation.PLAY_ONCE);
					animation.start();
					playSound((int) (4 * Math.random()) + 35, false);
					animation.recordHit();
				}
				break;
			case STATE_LOST_ANIMATION:
			case STATE_LOST_REMAINING_POSE:
				resetToIdle();
				break;
			case STATE_TICKLING:
				// Tickling ends with one idle pass in subState 9 and sound 4, whose end reaches
				// the STATE_INITIAL_POSE case.
				cancelPendingCallbacks();
				state = STATE_INITIAL_POSE;
				subState = 9;
				playSound(4, false);
				animation.setFrameResIds(idleFrames);
				animation.setDelay(FrameAnimation.DELAY_24FPS);
				animation.setLoopCount(FrameAnimation.PLAY_ONCE);
				animation.start();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Built with the other field initializers, so they exist before resetToIdle or onFinished
	 * posts them.
	 */
	private Runnable openMouthAction = new OpenMouthTask(this);
	private Runnable shutMouthAction = new ShutMouthTask(this);

	/**
	 * The dialog's listeners update the flags on every change and save them on dismiss.
	 */
	public final void showSettingsDialog() {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setTitle(R.string.settings_menu);
		dialog.setContentView(R.layout.settings);
		dialog.setCancelable(true);

		ToggleButton button = dialog.findViewById(R.id.toggleButton1);
		// Checked means blood is shown, hence the inversion that HideBloodListener reverses.
		button.setChecked(!hideBlood);
		button.setOnCheckedChangeListener(new HideBloodListener(this));

		RadioGroup group = dialog.findViewById(R.id.radioGroup1);
		group.check(easyPlay ? R.id.radio1 : R.id.radio0);
		group.setOnCheckedChangeListener(new EasyPlayListener(this));

		dialog.setOnDismissListener(new SettingsDismissListener(this));

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Setup runs once; play begins when ResetAndShowTask runs from the image view's queue.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (!initialized) {
			initialized = true;
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			SharedPreferences prefs = getSharedPreferences(prefsName,
					MODE_PRIVATE);
			hideBlood = prefs.getBoolean(hideBloodKey, false);
			easyPlay = prefs.getBoolean(easyPlayKey, false);

			setContentView(R.layout.main);

			idleFrames = loadFrames("idle_%05d", 1, 35);
			openMouthFrames = loadFrames("open_mouth_%05d", 1, 15);
			openIdleFrames = loadFrames("open_idle_%05d", 1, 14);
			closeMouthFrames = loadFrames("close_mouth_%05d", 2, 12);
			countingFrames = loadFrames("counting_%05d", 1, 36);
			pointIntoMouthFrames = loadFrames("point_into_mouth_%05d", 1, 32);
			shutMouthFrames = loadFrames("shut_mouth_%05d", 7, 20);
			shutMouthIntroFrames = loadFrames("shut_mouth_%05d", 1, 6);
			chopFrames = loadFrames("chop_%05d", 7, 14);
			loseFrames = loadFrames("you_lost_%05d", 1, 59);
			chopLoseFrames = loadFrames("chop_%05d", 15, 39);

			// Chop frames 15 to 39 followed by loss frames 25 to 59, 60 ids in all.
			chopLoseFrames = appendFrames(chopLoseFrames,
					"you_lost_%05d", 25, 59);
			
			winFrames = loadFrames("you_win_%05d", 1, 63);
			tickleFrames = loadFrames("tickling_%05d", 1, 62);

			// Up to 4 simultaneous streams on the music stream, which the volume keys are set to
			// control.
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			soundIds = new HashMap<>();

			// indexed by the sound numbers passed to playSound
			int soundResources[] = { 
				     2131034123, 2131034124, 2131034125, 2131034126,
				     2131034127, 2131034128, 2131034138, 2131034139,
				     2131034140, 2131034141, 2131034142, 2131034133,
				     2131034134, 2131034135, 2131034136, 2131034137,
				     2131034143, 2131034144, 2131034145, 2131034119,
				     2131034120, 2131034121, 2131034122, 2131034146,
				     2131034147, 2131034148, 2131034149, 2131034150,
				     2131034112, 2131034113, 2131034114, 2131034115,
				     2131034116, 2131034117, 2131034118, 2131034155,
				     2131034156, 2131034157, 2131034158, 2131034129,
				     2131034130, 2131034131, 2131034132, 2131034151,
				     2131034152, 2131034153, 2131034154 };
			
			// Index i is the number later passed to playSound. The estimate is bytes times 1000 /
			// 49100 / 2 in integer math; 98200 bytes gives 1000 ms.
			for (int i = 0; i < soundResources.length; i++) {
				soundIds.put(i, soundPool.load(this, soundResources[i], 1));
				soundDurations[i] = 1000 * getRawResourceSize(soundResources[i]) / 49100 / 2;
			}

			findViewById(R.id.settings).setOnClickListener(new SettingsClickListener(this));

			ImageView imageView = findViewById(R.id.animation);

			// The animation reports finished clips to onFinished and is drawn as the image view's
			// drawable.
			animation = new YummAnimation(this);
			animation.setContext(this);
			animation.setListener(this);
			animation.initBitmap();

			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			imageView.setImageDrawable(animation);
			imageView.post(new ResetAndShowTask(this));

			overlayView = findViewById(R.id.hide);

			// bottom alignment
			float scale = screenWidth / 320f;
			// The picture is 320 by 480 scaled to the screen width: 720 by 1280 gives scale 2.25,
			// height 1080 and offset 200, sitting on the bottom.
			int scaledHeightPixels = (int) (480 * scale);

			int offsetY = screenHeight - scaledHeightPixels;
			// When taller than the screen the negative offset is raised by the hidden amount, at
			// most 45 picture units: 800 by 1000 gives -200 plus 112, so -88.
			if (scaledHeightPixels > screenHeight) {
				int visibleHeightDp = (int) (screenHeight / scale);
				int cutoffDp = 480 - visibleHeightDp;
				if (cutoffDp > 45) {
					offsetY += (int) (45 * scale);
				} else {
					offsetY += (int) (cutoffDp * scale);
				}
			}
			animation.setScale(scale);
			animation.setOffsetY(offsetY);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		animation.stop();
		cancelPendingCallbacks();
		stopSound();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		resetToIdle();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	/**
	 * Also removes pending sound-loop ticks, leaving game timers alone.
	 */
	private void stopSound() {
		if (streamId != -1) {
			soundPool.stop(streamId);
			streamId = -1;
		}
		handler.removeCallbacksAndMessages(soundPool);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isConsumed = true;

		// scale and de-offset the touch so we can pick points out of the
		// corresponding image
		int touchX = (int) event.getX();
		// With scale 2.25, x 360 gives 36000 / 2.25 / 320 = 50; y first subtracts the offset and
		// divides by 480.
		int xAdjusted = (int) (touchX * 100 / animation.getScale() / 320);

		int touchY = (int) event.getY();
		int yAdjusted = (int) ((int) (event.getY() - animation.getOffsetY()) * 100
				/ animation.getScale() / 480);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The animation gets the raw, unscaled point.
			animation.handleTouch(touchX, touchY);

			tickleCount = 0;
			lastTouch.x = xAdjusted;
			lastTouch.y = yAdjusted;

			switch (subState) {
			case 2:
				pendingRelease = false;
				// A press inside tapRect starts counting (subState 7) with sounds 19 to 22;
				// elsewhere it counts as another idle cycle.
				if (tapRect.contains(xAdjusted, yAdjusted)) {
					cancelPendingCallbacks();
					subState = 7;
					state = STATE_TAPPED_COUNTER_PRESSED;
					animation.stop();
					animation.setFrameResIds(countingFrames);
					animation.setDelay(FrameAnimation.DELAY_24FPS);
					animation.setLoopCount(FrameAnimation.PLAY_ONCE);
					animation.start();
					playSound((int) (Math.random() * 4) + 19, false);
					touchHeld = true;
				} else {
					cancelPendingCallbacks();
					advanceCounting();
					touchHeld = false;
				}
				break;
			}
			break;

		case MotionEvent.ACTION_UP:
			switch (subState) {
			case 0:
				
				// A lift while idle opens the mouth at once instead of waiting for the timer.
				startOpenMouth();
				break;

			case 1:
			case 5:
			case 6:
				if (touchHeld) {
					pendingRelease = false;
				}
				break;
				
			case 2:
				if (touchHeld) {
					pendingRelease = false;
				}
				break;

			// Lifting while waiting for the shut closes the mouth in subState 5, which onFinished
			// makes a loss.
			case 3:
				cancelPendingCallbacks();
				subState = 5;

				state = STATE_CLOSED_MOUTH_ANIMATING;
				animation.stop();
				animation.setFrameResIds(closeMouthFrames);
				animation.setDelay(FrameAnimation.DELAY_24FPS);
				animation.setLoopCount(FrameAnimation.PLAY_ONCE);
				animation.start();
				playCloseCue();
				break;

			// Lifting after the shut began records the release that wins the round.
			case 4:
				pendingRelease = true;
				break;

			case 7:
				// Lifting during the counting clip replaces it and leaves idleCount at 1, so two
				// more open-idle ends come before the close.
				idleCount = 0;
				subState = 2;
				advanceCounting();
				touchHeld = false;
				break;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves within the same whole percent are ignored.
			if (lastTouch.x != xAdjusted || lastTouch.y != yAdjusted) {
				lastTouch.x = xAdjusted;
				lastTouch.y = yAdjusted;
				if ((subState == 0 && tickleRectHigh.contains(xAdjusted,
						yAdjusted))

						|| (subState == 2 && tickleRectLow.contains(xAdjusted,
								yAdjusted))) {

					tickleCount++;

					// The fifth counted move starts tickling (subState 8) with sounds 43 to 46.
					if (tickleCount > 4) {
						cancelPendingCallbacks();
						subState = 8;
						state = STATE_TICKLING;
						animation.stop();
						animation.setFrameResIds(tickleFrames);
						animation.setDelay(FrameAnimation.DELAY_24FPS);
						animation.setLoopCount(FrameAnimation.PLAY_ONCE);
						animation.start();
						playSound((int) (Math.random() * 4) + 43, false);
					}
				}
			}
			break;

		default:
			isConsumed = false;
			break;
		}
		// Unhandled actions go to the default handling.
		return isConsumed || super.onTouchEvent(event);
	}

}
