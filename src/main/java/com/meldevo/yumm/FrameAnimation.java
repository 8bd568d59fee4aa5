/*
 * Plays a sequence of raw resources as an opaque drawable animation, decoding one 320×480 RGB_565
 * frame at a time through a native decoder. start() records the start time and calls
 * updateFrame(). updateFrame() picks the frame from elapsed time divided by delay, decodes it when
 * its resource id changes, and reschedules itself every 10 ms through the drawable's callback
 * until the loops run out. initBitmap() must run before the first frame or draw, since it creates
 * the pixel array and bitmap those paths use. Encoded frame bytes are cached in one shared buffer,
 * indexed by frame position, until the resource list is replaced.
 */
package com.meldevo.yumm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameAnimation extends Drawable implements Animatable, Runnable
{
	static
	{
		try
		{
			// Loads the native library that supplies nativeDecodeByteArray.
			System.loadLibrary("yumm");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Frame delays in milliseconds: 1000/24 rounds to 42 and 1000/15 to 67.
	 */
	public static final int DELAY_24FPS = 42;

	public static final int DELAY_15FPS = 67;

	/**
	 * Loop counts for setLoopCount; -1 is decremented past zero rather than onto it, so playback
	 * keeps repeating.
	 */
	public static final int PLAY_ONCE = 1;

	public static final int PLAY_LOOPED = -1;

	private long startTime;

	private int[] frameResIds;

	private int delay;

	/**
	 * Counts down once per completed pass in updateFrame; playback stops when it reaches zero.
	 */
	private int loopsLeft;

	private int frameIndex;

	/**
	 * Resource id last decoded; a frame whose id matches the previous one is not decoded again,
	 * and -1 forces the next update to decode.
	 */
	private int lastResId = -1;

	private int offsetY;

	/**
	 * Holds the encoded bytes handed to the native decoder; every frame is copied or read here
	 * first.
	 */
	private byte[] tempBuffer = new byte[50000];

	/**
	 * Cache of encoded frames stored back to back; dataOffset is the next free byte.
	 */
	private byte[] dataBuffer = new byte[2000000];

	private int dataOffset = 0;

	/**
	 * Start and length of each frame index within dataBuffer; an offset of -1 marks a frame not
	 * yet cached.
	 */
	private int[] frameDataOffsets = new int[200];

	private int[] frameDataSizes = new int[200];

	/**
	 * RGB_565 output at two bytes per pixel; pixelBuffer wraps the same array so decoded bytes can
	 * be copied into frameBitmap.
	 */
	private byte[] pixelArray;

	private ByteBuffer pixelBuffer;

	private Bitmap frameBitmap;

	private int width;

	private int height;

	private float scale = 1.0f;

	protected Rect destRect = new Rect();

	private Rect clipRect = new Rect();

	private boolean running;

	private FrameAnimationListener listener;

	protected Context context;

	/**
	 * Marks every frame uncached and rewinds the write position, so the space in dataBuffer is
	 * reused by the next frames loaded.
	 */
	private void resetFrameCache()
	{
		for (int i = 0; i < frameDataOffsets.length; i++)
			frameDataOffsets[i] = -1;
		dataOffset = 0;
	}

	private static native Bitmap nativeDecodeByteArray(byte[] data, int offset, int length,
			int width, int height, byte[] imageBuffer, int bitmapOffset, int bitmapLength);

	public final int getOffsetY()
	{
		return offsetY;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
		updateBounds();
	}

	public final void setDelay(int delay)
	{
		if (delay <= 0)
			throw new IllegalArgumentException("Delay should be grater than zero");
		this.delay = delay;
	}

	public final void setContext(Context context)
	{
		this.context = context;
	}

	public final void setListener(FrameAnimationListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Replacing the list also resets the loop count to one pass and drops the cache, so
	 * setLoopCount must be called after this; a running animation restarts from its first frame.
	 */
	public final void setFrameResIds(int[] frameResIds)
	{
		this.frameResIds = frameResIds;
		loopsLeft = PLAY_ONCE;
		resetFrameCache();
		if (running)
			startTime = System.nanoTime();
	}

	public final float getScale()
	{
		return scale;
	}

	public final void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
		updateBounds();
	}

	public void updateFrame()
	{
		if (frameResIds == null || frameResIds.length == 0)
		{
			System.out.println("No resources for animation");
			return;
		}
		// Frames elapsed since startTime, e.g. 1000 ms at a 42 ms delay gives 23.
		long progress = (System.nanoTime() - startTime) / 1000000 / delay;
		if (progress < 0)
			progress = 0;

		boolean isFinished = false;
		boolean shouldRepeat = true;
		// A pass ends only when the count goes past the list length; when it equals the length, no
		// frame changes on this tick.
		if (progress > frameResIds.length)
		{
			loopsLeft--;
			if (loopsLeft == 0)
			{
				// Final pass: hold the last frame, stop rescheduling and report completion below.
				progress = frameResIds.length - 1;
				shouldRepeat = false;
				isFinished = true;
				running = false;
				unscheduleSelf(this);
			}
			else
			{
				// Wraps into the list, e.g. 25 frames elapsed with a 10-frame list shows frame 5, and
				// the next pass is timed from here, so each pass spends one loop.
				progress = progress % frameResIds.length;
				startTime += (long) frameResIds.length * delay * 1000000;
			}
		}
		if (progress >= 0 && progress < frameResIds.length)
		{
			frameIndex = (int) progress;
			int resId = frameResIds[frameIndex];
			if (resId != lastResId)
			{
				lastResId = resId;
				boolean useDataBuffer = true;
				int decodeOffset = 0;
				int decodeSize = 0;
				// Frame data is cached in dataBuffer; when it is full, the frame is read straight into tempBuffer
				if (frameDataOffsets[frameIndex] < 0)
				{
					InputStream input = null;
					try
					{
						input = context.getResources().openRawResource(resId);
						// available() is taken as the whole resource size.
						decodeSize = input.available();
						decodeOffset = dataOffset;
						// A frame is cached only when it fits; otherwise it goes to tempBuffer and
						// is read from the resource again the next time it appears.
						if (dataOffset + decodeSize < dataBuffer.length)
						{
							frameDataOffsets[frameIndex] = decodeOffset;
							frameDataSizes[frameIndex] = decodeSize;
							dataOffset += decodeSize;
							input.read(dataBuffer, decodeOffset, decodeSize);
						}
						else
						{
							useDataBuffer = false;
							input.read(tempBuffer, 0, decodeSize);
							System.out.println("Can not use buffer");
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					} finally
					{
						if (input != null)
							try
							{
								input.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
					}
				}
				else
				{
					decodeOffset = frameDataOffsets[frameIndex];
					decodeSize = frameDataSizes[frameIndex];
				}
				if (useDataBuffer)
				{
					// Cached bytes are copied to tempBuffer because the decoder is always called
					// with tempBuffer at offset 0.
					System.arraycopy(dataBuffer, decodeOffset, tempBuffer, 0, decodeSize);
				}
				// Decodes into pixelArray and ignores the returned Bitmap; the pixels reach
				// frameBitmap through pixelBuffer, which is rewound so the copy starts at byte 0.
				nativeDecodeByteArray(tempBuffer, 0, decodeSize, width, height, pixelArray, 0,
						pixelArray.length);
				((Buffer) pixelBuffer).rewind();
				frameBitmap.copyPixelsFromBuffer(pixelBuffer);
				invalidateSelf();
			}
		}
		if (shouldRepeat)
		{
			// Polls every 10 ms rather than waiting a whole frame delay; run() re-enters this
			// method.
			scheduleSelf(this, SystemClock.uptimeMillis() + 10);
		}
		if (isFinished)
		{
			// Fires once after the final pass, when running is already false and no callback is
			// pending.
			if (listener != null)
				listener.onFinished();
		}
	}

	public final void setLoopCount(int value)
	{
		loopsLeft = value;
	}

	/**
	 * Fixed frame size of 320×480, so pixelArray holds 320*480*2 = 307200 bytes; clearing
	 * lastResId and the cache makes the next update decode again.
	 */
	public final void initBitmap()
	{
		lastResId = -1;
		width = 320;
		height = 480;
		pixelArray = new byte[width * height * 2];
		pixelBuffer = ByteBuffer.wrap(pixelArray);
		frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		frameBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
		clipRect.left = 0;
		clipRect.top = 0;
		clipRect.bottom = height;
		clipRect.right = width;
		resetFrameCache();
		updateBounds();
	}

	public FrameAnimation()
	{
	}

	public FrameAnimation(Context context)
	{
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(frameBitmap, null, destRect, null);

	}

	/**
	 * Places the frame at the bounds' top-left, shifted down by offsetY and scaled; e.g. scale
	 * 1.5, bounds at 0,0 and offsetY 20 give 0,20,480,740.
	 */
	protected void updateBounds()
	{
		if (frameBitmap != null)
		{
			Rect bounds = getBounds();
			destRect.left = bounds.left;
			destRect.top = bounds.top + offsetY;
			destRect.right = (int) (bounds.left + scale * frameBitmap.getWidth());
			destRect.bottom = (int) (bounds.top + scale * frameBitmap.getHeight() + offsetY);
		}
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.OPAQUE;
	}

	@Override
	public boolean isRunning()
	{
		return running;
	}

	@Override
	public void run()
	{
		updateFrame();
	}

	@Override
	public void setAlpha(int arg0)
	{
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		super.setBounds(left, top, right, bottom);
		updateBounds();
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public void start()
	{
		// startTime is reset even when already running, which restarts from frame 0 without
		// scheduling a second callback.
		startTime = System.nanoTime();
		if (!isRunning())
		{
			running = true;
			run();
		}
	}

	@Override
	public void stop()
	{
		// Removing the pending callback stops updateFrame from running again.
		if (isRunning())
		{
			running = false;
			unscheduleSelf(this);
		}
	}
}
