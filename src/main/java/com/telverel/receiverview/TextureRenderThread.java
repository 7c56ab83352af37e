/*
 * Render loop for a PinchTextureView on its own thread: each pass locks the view's canvas, draws
 * through doDraw and posts the canvas. The finally block posts even when doDraw throws, so the
 * canvas isn't left locked.
 */
package com.telverel.receiverview;

import android.graphics.Canvas;

/**
 * Draws the panel's frames: locks the view's canvas, lets the view draw and posts it, until
 * setRunning(false) and an interrupt stop it.
 */
public class TextureRenderThread extends Thread
{
	private final PinchTextureView mView;
	private volatile boolean mRunning = false;

	public TextureRenderThread(PinchTextureView view)
	{
		mView = view;
	}

	public void setRunning(boolean running)
	{
		mRunning = running;
	}

	@Override
	public void run()
	{
		// mRunning is volatile, so setRunning(false) from another thread ends the loop at its next
		// check.
		while (mRunning) {
			Canvas canvas = mView.lockCanvas();
			if (canvas == null) {
				// No surface yet: wait a frame's time; an interrupt ends the wait.
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
				}
				continue;
			}
			try {
				mView.doDraw(canvas);
			} finally {
				mView.unlockCanvasAndPost(canvas);
			}
		}
	}
}
