/*
 * Adds a score overlay to the frame animation: recordHit and recordMiss increase counters and
 * flash a colored message, and draw paints the counters on two badges below the frame. The message
 * grows during its first 500 ms and hides after 3500 ms, which updateFrame checks on each
 * scheduled tick. The badge rectangles are recomputed from scale and bounds whenever the base
 * class updates its bounds. A touch inside the miss badge clears both counts.
 */
package com.meldevo.yumm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;

public class YummAnimation extends FrameAnimation
{

	private Bitmap hitBadge;

	private Bitmap missBadge;

	private int hitCount;

	private int missCount;

	private Paint bigTextPaint;

	private Paint hitTextPaint;

	private Paint missTextPaint;

	private String hitText = "0:";

	private String missText = "0";

	private Rect hitRect = new Rect();

	private Rect missRect = new Rect();

	private boolean messageVisible = false;

	private long messageStartTime = 0;

	private String message = "";

	private String hitMessage;

	private String missMessage;

	private void showMessage()
	{
		messageStartTime = System.currentTimeMillis();
		messageVisible = true;
	}

	@Override
	public final void setScale(float scale)
	{
		super.setScale(scale);
		// Text sizes stay proportional to the frame scale: 50 for the message, 37 for the
		// counters.
		bigTextPaint.setTextSize(50 * scale);
		hitTextPaint.setTextSize(37 * scale);
		missTextPaint.setTextSize(37 * scale);
	}

	public final void handleTouch(int x, int y)
	{
		// A touch on the miss badge clears both counters, which also hides the badges in draw.
		if (missRect.contains(x, y))
		{
			hitCount = 0;
			missCount = 0;
			hitText = "0:";
			missText = "0";
		}
	}

	public YummAnimation(Context context)
	{
		super(context);
		hitBadge = BitmapFactory.decodeResource(context.getResources(), R.drawable.score_cloud);
		missBadge = BitmapFactory.decodeResource(context.getResources(), R.drawable.score_lamp);

		bigTextPaint = new Paint();
		bigTextPaint.setTextAlign(Align.CENTER);
		bigTextPaint.setColor(Color.RED);
		bigTextPaint.setTextSize(50);
		bigTextPaint.setTypeface(Typeface.SANS_SERIF);
		bigTextPaint.setAntiAlias(true);

		hitTextPaint = new Paint();
		hitTextPaint.setTextAlign(Align.RIGHT);
		hitTextPaint.setColor(Color.WHITE);
		hitTextPaint.setTextSize(37);
		hitTextPaint.setTypeface(Typeface.SERIF);
		hitTextPaint.setAntiAlias(true);

		missTextPaint = new Paint();
		missTextPaint.setTextAlign(Align.LEFT);
		missTextPaint.setColor(Color.WHITE);
		missTextPaint.setTextSize(37);
		missTextPaint.setTypeface(Typeface.SERIF);
		missTextPaint.setAntiAlias(true);
		
		hitMessage = context.getString(R.string.sys_yumm_message);
		missMessage = context.getString(R.string.sys_fail_message);
	}

	@Override
	public final void updateFrame()
	{
		super.updateFrame();
		if (messageVisible)
		{
			// Pop-in size: at 250 ms it is (10 + 40*250/500) = 30 times scale, reaching 50 at 500
			// ms; the timing only advances while updateFrame keeps being scheduled.
			long delta = System.currentTimeMillis() - messageStartTime;
			if (delta > 3500)
				messageVisible = false;
			else if (delta < 500)
				bigTextPaint.setTextSize((10 + 40 * delta / 500) * getScale());
			else
				bigTextPaint.setTextSize(50 * getScale());
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int centerX = (destRect.right + destRect.left) / 2;
		if (messageVisible)
			canvas.drawText(message, centerX, destRect.top + 75 * getScale(), bigTextPaint);
		// Badges stay hidden until the first hit or miss.
		if (hitCount > 0 || missCount > 0)
		{
			canvas.drawBitmap(hitBadge, null, hitRect, null);
			canvas.drawBitmap(missBadge, null, missRect, null);
			// hitText is right-aligned at centerX+4 and missText left-aligned at centerX+6, so
			// "3:" and "1" meet at the center on the same baseline.
			canvas.drawText(hitText, centerX + 4 * getScale(), hitRect.bottom - 4 * getScale(),
					hitTextPaint);
			canvas.drawText(missText, centerX + 6 * getScale(), hitRect.bottom - 4 * getScale(),
					missTextPaint);
		}
	}

	@Override
	protected final void updateBounds()
	{
		super.updateBounds();
		Rect bounds = getBounds();
		float scale = getScale();
		hitRect.bottom = bounds.bottom;
		// Badge layout uses fractions of the 320×480 frame: at scale 1 with bounds.bottom 480,
		// hitRect is 89,444,229,480, and missRect spans 231 to 272, keeping an 80:70 width to
		// height ratio.
		hitRect.left = (int) (0.280 * (320 * scale));
		hitRect.top = (int) (hitRect.bottom - 0.073 * (480 * scale));
		hitRect.right = (int) (hitRect.left + 0.438 * (scale * 320));
		missRect.left = hitRect.right + 2;
		missRect.top = hitRect.top;
		missRect.bottom = hitRect.bottom;
		missRect.right = missRect.left + missRect.height() * 80 / 70;
	}

	public final int getHitCount()
	{
		return hitCount;
	}

	public final void recordMiss()
	{
		missCount++;
		missText = "" + missCount;
		// Red text with the fail message marks a miss, while recordHit uses green.
		bigTextPaint.setColor(Color.RED);
		message = missMessage;
		showMessage();
	}

	public final void recordHit()
	{
		hitCount++;
		hitText = hitCount + ":";
		bigTextPaint.setColor(Color.GREEN);
		message = hitMessage;
		showMessage();
	}

}
