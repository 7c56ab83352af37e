/*
 * A lazily created singleton holding the receiver display's size; it is built from the application
 * context so it keeps no activity alive. The constructor reads the real display metrics once and,
 * as a side effect, overwrites the static ScreenRatio. The virtual screen size starts at 0 and
 * changes only through setCurrentVirtualScreenSize.
 */
package com.telverel.receiverutil;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The receiver's screen: its actual width and ratio from the display, and the virtual screen size
 * of the current session, which the engine sets.
 */
public class ReceiverCapability
{
	/**
	 * Stays 16:9 until the first getInstance replaces it with the display's own ratio.
	 */
	public static float ScreenRatio = 16.0f / 9.0f;

	private static ReceiverCapability sReceiverCapability = null;

	private int mReceiverActualWidth;
	private int mCurrentVirtualScreenWidth = 0;
	private int mCurrentVirtualScreenHeight = 0;

	private ReceiverCapability(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(metrics);
		// The landscape size: the longer side is the width.
		mReceiverActualWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		int height = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Guards against dividing by zero. For example, a 1080x2400 display gives width 2400 and
		// ratio 2400/1080 ≈ 2.22.
		if (height > 0) {
			ScreenRatio = (float) mReceiverActualWidth / height;
		}
	}

	/**
	 * synchronized, so concurrent first calls build only one instance.
	 */
	public static synchronized ReceiverCapability getInstance(Context context)
	{
		if (sReceiverCapability == null) {
			sReceiverCapability = new ReceiverCapability(context.getApplicationContext());
		}
		return sReceiverCapability;
	}

	public int getReceiverActualWidth()
	{
		return mReceiverActualWidth;
	}

	public void setCurrentVirtualScreenSize(int width, int height)
	{
		mCurrentVirtualScreenWidth = width;
		mCurrentVirtualScreenHeight = height;
	}

	public int getCurrentVirtualScreenWidth()
	{
		return mCurrentVirtualScreenWidth;
	}

	public int getCurrentVirtualScreenHeight()
	{
		return mCurrentVirtualScreenHeight;
	}
}
