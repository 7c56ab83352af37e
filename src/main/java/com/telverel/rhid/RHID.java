/*
 * Groups the static multiTouch switch with the listener for keyboard, mouse and touch events. The
 * two move methods use different coordinate ranges, noted on each.
 */
package com.telverel.rhid;

/**
 * Remote human interface device: the input events that go back to the sender. With multiTouch set
 * the mirror view sends touches, otherwise mouse moves.
 */
public class RHID
{
	/**
	 * Static, so a single value applies everywhere it is read.
	 */
	public static boolean multiTouch = false;

	public interface RHIDListener
	{
		public void onKeyboardDown(int keyCode);
		public void onKeyboardUp(int keyCode);
		/** x and y are scaled to 0..65536 of the sender's screen. */
		public void onMouseMove(float x, float y, boolean leftButtonPress, boolean rightButtonPress);
		public void onLeftButtonPress();
		public void onRightButtonPress();
		public void onTouchEnd();
		public void onMouseWheel(float value);
		/** x and y are scaled to 0..32767 of the sender's screen. */
		public void onTouchMove(char touchID, short x, short y, char type);
	}
}
