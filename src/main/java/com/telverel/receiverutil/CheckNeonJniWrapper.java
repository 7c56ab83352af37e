/*
 * The static initialiser loads the native library the first time the class is used, before
 * IsNeonSupport can run.
 */
package com.telverel.receiverutil;

import android.util.Log;

/**
 * Asks the native library whether the CPU has NEON: 1 if it does, 0 if not.
 */
public class CheckNeonJniWrapper
{
	static {
		// A load failure is only logged, like the other wrappers; the native call then throws.
		try {
			System.loadLibrary("checkneon");
		} catch (UnsatisfiedLinkError e) {
			Log.e(Define.szLog, "CheckNeonJniWrapper:: Unsatisfied Link Error: Failed to load library [checkneon]!");
		}
	}

	public native static int IsNeonSupport();
}
