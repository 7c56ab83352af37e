/*
 * Pairs one frame bitmap with an availability flag. The flag is volatile so a change made on one
 * thread is seen on the other; the bitmap field is not volatile.
 */
package com.telverel.receiverutil;

import android.graphics.Bitmap;

/**
 * One frame bitmap. Available means the engine may write the next frame into it; a renderer clears
 * the flag while it draws the bitmap.
 */
public class BitmapHolder
{
	private Bitmap mBitmap = null;
	private volatile boolean mAvailable = true;

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}

	public boolean isAvailable()
	{
		return mAvailable;
	}

	public void setAvailable(boolean available)
	{
		mAvailable = available;
	}
}
