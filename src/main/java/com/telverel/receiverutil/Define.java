/*
 * Holds mutable static settings that are read across the app; the debug-log switch starts from the
 * build type and the licence type starts at 0.
 */
package com.telverel.receiverutil;

import com.telverel.receiver.BuildConfig;

/**
 * Values shared across the receiver: the log tag, the debug-log switch and the licence type read
 * at start.
 */
public class Define
{
	public static String szLog = "receiver";
	public static boolean mDebugLog = BuildConfig.DEBUG;
	public static int m_LicensedType = 0;
}
