/*
 * Declares only the listener through which committed soft-keyboard text reaches the app; Receiver
 * implements it.
 */
package com.telverel.receiverview;

/**
 * The mirror panel's text input: each text the soft keyboard commits goes to the listener.
 */
public interface MOPPanel
{
	public interface OnCommiteTextListener
	{
		public boolean commitText(CharSequence text, int newCursorPosition);
	}
}
