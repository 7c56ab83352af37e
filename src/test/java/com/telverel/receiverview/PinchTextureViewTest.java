/*
 * Tests PinchTextureView's zoom and pan rules without real gestures. Each check sets the zoom
 * matrix by hand, then calls onTouchEvent or onScale and reads back the resulting scale and
 * offsets. The view and its canvas are both 400x300. The last test opens, closes and reopens the
 * render thread through the view's handler.
 */
package com.telverel.receiverview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Zoom limits and pan clamping of the floating window's panel. */
@RunWith(RobolectricTestRunner.class)
public class PinchTextureViewTest {
	static PinchTextureView panel() {
		PinchTextureView panel = new PinchTextureView(RuntimeEnvironment.getApplication(), null);
		panel.layout(0, 0, 400, 300);
		panel.setCanvasSize(400, 300);
		return panel;
	}

	static void touch(PinchTextureView panel, int action) {
		panel.onTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
	}

	static ScaleGestureDetector pinch(PinchTextureView panel, float factor) {
		ScaleGestureDetector detector = new ScaleGestureDetector(RuntimeEnvironment.getApplication(), panel);
		shadowOf(detector).setScaleFactor(factor);
		shadowOf(detector).setFocusXY(200, 150);
		// The shadow supplies the factor and the focus, and the span is set by reflection so the
		// detector reports a span of 100 rather than none.
		ReflectionHelpers.setField(detector, "mCurrSpan", 100f);
		return detector;
	}

	@Test
	public void zoomStaysWithinItsLimits() {
		PinchTextureView panel = panel();
		// Scale 6 times 1.5 would give 9, and onScale holds it at the maximum of 5.
		panel.getZoomingMatrix().setScale(6, 6);
		touch(panel, MotionEvent.ACTION_DOWN);
		panel.onScale(pinch(panel, 1.5f));
		assertEquals(5f, panel.getCurrentScale(), 0.001);

		panel.getZoomingMatrix().setScale(1, 1);
		touch(panel, MotionEvent.ACTION_DOWN);
		// Scale 1 times 0.5 would give 0.5, and the minimum of 1 holds during the pinch.
		panel.onScale(pinch(panel, 0.5f));
		assertEquals(1f, panel.getCurrentScale(), 0.001);

		// below 1 when the finger lifts: back to 1
		panel.getZoomingMatrix().setScale(0.5f, 0.5f);
		touch(panel, MotionEvent.ACTION_UP);
		assertEquals(1f, panel.getCurrentScale(), 0.001);
	}

	@Test
	public void panIsPulledBackInsideTheImageOnRelease() {
		PinchTextureView panel = panel();
		panel.getZoomingMatrix().setScale(2, 2);
		// At scale 2 the 400x300 canvas covers 800x600, so offsets may run from 0 to -400 in x and
		// from 0 to -300 in y. A positive offset of (50,40) therefore snaps to (0,0).
		panel.getZoomingMatrix().postTranslate(50, 40);
		touch(panel, MotionEvent.ACTION_UP);
		assertEquals(0f, panel.getcurrentX(), 0.001);
		assertEquals(0f, panel.getcurrentY(), 0.001);

		panel.getZoomingMatrix().setScale(2, 2);
		// (-1000,-1000) lies past the far edge and is pulled back to (-400,-300).
		panel.getZoomingMatrix().postTranslate(-1000, -1000);
		touch(panel, MotionEvent.ACTION_UP);
		assertEquals(-400f, panel.getcurrentX(), 0.001);
		assertEquals(-300f, panel.getcurrentY(), 0.001);

		panel.getZoomingMatrix().setScale(2, 2);
		// Only the axis that is out of range moves: x at -100 is inside and stays, while y at 60
		// goes to 0.
		panel.getZoomingMatrix().postTranslate(-100, 60);
		touch(panel, MotionEvent.ACTION_UP);
		assertEquals(-100f, panel.getcurrentX(), 0.001);
		assertEquals(0f, panel.getcurrentY(), 0.001);
	}

	@Test
	public void theRenderThreadRunsAgainWhenOpenedAfterAClose() {
		PinchTextureView panel = panel();
		for (int what : new int[] { panel.WHAT_OPEN_RENDER_THREAD, panel.WHAT_CLOSE_RENDER_THREAD, panel.WHAT_OPEN_RENDER_THREAD }) {
			panel.mHandler.handleMessage(Message.obtain(panel.mHandler, what));
		}
		Thread renderThread = ReflectionHelpers.getField(panel, "mRenderThread");
		assertTrue(renderThread.isAlive());
		// Closing here stops the thread so it does not outlive the test.
		panel.closeRenderThread();
	}
}
