/*
 * Stand-in for the base activity of an outside library that can't be had here. The game calls only
 * Activity's own members through it, so it adds nothing.
 */
package net.andwy.biz;

import android.app.Activity;

public abstract class AbstractBizActivity extends Activity {
}
