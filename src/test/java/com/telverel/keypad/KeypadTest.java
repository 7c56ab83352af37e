/*
 * Robolectric tests of the keypads against an inflated main-screen layout. Each test builds its
 * keypad on a fresh layout, so no state carries over between tests. Show and hide calls that go
 * through the main looper are checked only after shadowOf(...).idle() runs the queued messages.
 * The hot-key test shows the keyboard stays hidden until then.
 */
package com.telverel.keypad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.telverel.receiver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keypads on the main screen's layout. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
	/**
	 * Inflated without a parent, so each keypad finds its views in this tree only.
	 */
	static View layout() {
		Context context = RuntimeEnvironment.getApplication();
		return LayoutInflater.from(context).inflate(R.layout.activity_main, null);
	}

	@Test
	public void holdKeysToggleAndShowTheirState() {
		View layout = layout();
		KeypadFunction keypad = new KeypadFunction(RuntimeEnvironment.getApplication(), layout);
		// One press holds Ctrl and selects its button. A second press releases both, and with no
		// other key held, isAnySpecialKeyHold turns false.
		keypad.pressCtrlKey();
		assertTrue(keypad.isHoldCtrlKey() && keypad.isAnySpecialKeyHold());
		assertTrue(layout.findViewById(R.id.function_ctrl).isSelected());
		keypad.pressCtrlKey();
		assertFalse(keypad.isHoldCtrlKey() || keypad.isAnySpecialKeyHold());
		assertFalse(layout.findViewById(R.id.function_ctrl).isSelected());
	}

	@Test
	public void hidingTheFunctionBarHidesTheSubBarToo() {
		KeypadFunction keypad = new KeypadFunction(RuntimeEnvironment.getApplication(), layout());
		// Showing the sub bar also shows the function bar. Hiding the function bar hides the sub
		// bar, and showing the function bar again leaves the sub bar hidden.
		keypad.showSubFunctionBar();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(keypad.isSubFunctionBarVisibility() && keypad.isFunctionBarVisibility());
		keypad.hideFunctionBar();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(keypad.isSubFunctionBarVisibility() || keypad.isFunctionBarVisibility());
		keypad.showFunctionBar();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(keypad.isFunctionBarVisibility() && !keypad.isSubFunctionBarVisibility());
	}

	@Test
	public void hotKeyKeyboardStartsHiddenAndShowsByItsMessage() {
		KeypadHotKey keyboard = new KeypadHotKey(RuntimeEnvironment.getApplication(), layout());
		assertFalse(keyboard.isKeyboardShown());
		keyboard.showHotKeyKeyboard();
		assertFalse(keyboard.isKeyboardShown());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(keyboard.isKeyboardShown());
	}
}
