/*
 * Loads the jpeg-turbo native library when the class is first used. It declares static native
 * methods for JPEG encoding and decoding and for YUV/RGB conversion, each taking sizes plus
 * caller-owned input and output byte arrays.
 */
package com.telverel.util;

import android.util.Log;

import com.telverel.receiverutil.Define;

public class TurboJpegJni 
{
	/**
	 * Pixel-format codes numbered 0 to 9, then 15 and 16; codes 10 to 14 are not defined in this
	 * class.
	 */
	public final static int PF_RGB		= 0;
	public final static int PF_BGR		= 1;
	public final static int PF_RGBA		= 2;
	public final static int PF_BGRA		= 3;
	public final static int PF_ARGB		= 4;
	public final static int PF_ABGR		= 5;
	public final static int PF_RGB565	= 6;
	public final static int PF_YUV444P 	= 7;
	public final static int PF_YUV422P	= 8;
	public final static int PF_YUV420P  = 9;

	public final static int PF_NV12 	= 15;
	public final static int PF_NV21 	= 16;

	static {
		
		try
		{
			System.loadLibrary("jpeg-turbo");
			Log.i(Define.szLog, "TurboJpegJni:: load library [jpeg-turbo]!");
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			// Exception is caught alongside the link error, so a failed load is only logged and
			// the class still initialises. Each native call then throws when it is made.
			Log.e(Define.szLog, "TurboJpegJni:: Unsatisfied Link Error: Failed to load library [jpeg-turbo]!");
			e.printStackTrace();
		}

	};

	public native static int EncodeJpeg(int Width, int Height, int bitMapFormat, byte[] inBuf, int inSize, byte[] outBuf, int outSize);

	public native static int DecodeJpeg(byte[] inJpg, int inJpgSize, byte[] outBuf, int outSize, int outFormat);

	public native static int YuvToRgb(int Width, int Height, byte[] YuvBuf, int YuvSize, byte[] outBuf, int outSize);
	public native static int RgbToYuv(int Width, int Height, byte[] inBuf, int inSize, byte[] outBuf, int outSize);
}
