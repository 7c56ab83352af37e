/*
 * Checks the RHID calls that the mirror view makes for mouse and touch input. The view is laid out
 * at 1000 by 500 and given a proxy listener that records each call as its method name followed by
 * its arguments, so assertions compare the exact call sequence. Mouse positions map to 0..65536 on
 * each axis and touches to 0..32767. Events the view posts to the main looper are flushed by
 * idling the looper before asserting.
 */
package com.telverel.opengl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.telverel.rhid.RHID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the mirror view sends to the sender for the mouse. */
@RunWith(RobolectricTestRunner.class)
public class MOPGLSurfaceViewTest {
	final List<String> sent = new ArrayList<String>();

	MOPGLSurfaceView view() {
		MOPGLSurfaceView view = new MOPGLSurfaceView(RuntimeEnvironment.getApplication());
		// This size sets the scale: x 250 of 1000 and y 125 of 500 both become 16384 of 65536.
		view.layout(0, 0, 1000, 500);
		view.setRHIDListener((RHID.RHIDListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RHID.RHIDListener.class }, (p, m, a) -> {
					// A proxy gets null arguments for a method without parameters, which the
					// listener records as the bare name.
					sent.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
					return null;
				}));
		return view;
	}

	/**
	 * Builds a one-pointer mouse event from a mouse source with the given action, button state,
	 * position and vertical wheel value.
	 */
	static MotionEvent mouse(int action, int buttons, float x, float y, float wheel) {
		MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
		props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = x;
		coords.y = y;
		coords.setAxisValue(MotionEvent.AXIS_VSCROLL, wheel);
		return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { props },
				new MotionEvent.PointerCoords[] { coords }, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
	}

	@Test
	public void mouseMovesAreScaledTo65536AndClamped() {
		MOPGLSurfaceView view = view();
		view.sendMouseEvent(250, 125, false, false);
		// x -10 clamps to 0, and y 900, past the height of 500, clamps to 65536.
		view.sendMouseEvent(-10, 900, false, false);
		assertEquals(Arrays.asList("onMouseMove[16384.0, 16384.0, false, false]", "onMouseMove[0.0, 65536.0, false, false]"), sent);
	}

	@Test
	public void buttonsLatchAtPressAndSendAtRelease() {
		MOPGLSurfaceView view = view();
		view.onGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_PRIMARY, 500, 250, 0));
		view.onGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_RELEASE, 0, 500, 250, 0));
		view.onGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_SECONDARY, 0, 0, 0));
		view.onGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_RELEASE, 0, 1000, 500, 0));
		// The button chosen at a press is sent only with the release, after a move to the release
		// position, so the secondary press at (0,0) appears as a move to (65536,65536) followed by
		// onRightButtonPress.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onMouseMove[32768.0, 32768.0, false, false]", "onLeftButtonPress", "onTouchEnd",
				"onMouseMove[65536.0, 65536.0, false, false]", "onRightButtonPress", "onTouchEnd"), sent);
	}

	@Test
	public void theWheelScrollsAtTheNewPointerPosition() {
		MOPGLSurfaceView view = view();
		// A wheel step of -1 at (500,0) first moves the pointer to 32768,0 and then sends the
		// wheel value.
		view.onGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 0, 500, 0, -1f));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onMouseMove[32768.0, 0.0, false, false]", "onMouseWheel[-1.0]"), sent);
	}

	@Test
	public void aMouseDragWithoutHistorySendsItsPosition() {
		MOPGLSurfaceView view = view();
		// A mouse ACTION_MOVE with no history still sends one move for its own position: 250/1000
		// of 65536 is 16384.
		view.onTouchEvent(mouse(MotionEvent.ACTION_MOVE, 0, 250, 125, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onMouseMove[16384.0, 16384.0, false, false]"), sent);
	}

	@Test
	public void touchesAreScaledToTheShortRange() {
		MOPGLSurfaceView view = view();
		// multiTouch is static, so it is reset in finally to keep other tests on the default.
		RHID.multiTouch = true;
		try {
			view.sendTouchEvent(750, 500, 1, (byte) 0);
		} finally {
			RHID.multiTouch = false;
		}
		// 750/1000 of 32767 is 24575.25, which gives 24575, and 500/500 gives 32767; the first and
		// last arguments print as characters.
		assertEquals(Arrays.asList("onTouchMove[" + (char) 1 + ", 24575, 32767, " + (char) 0 + "]"), sent);
	}
}
