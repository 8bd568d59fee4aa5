/*
 * Callback fired when a FrameAnimation finishes its last loop.
 */
package com.meldevo.yumm;

public interface FrameAnimationListener
{

	public void onFinished();

}
