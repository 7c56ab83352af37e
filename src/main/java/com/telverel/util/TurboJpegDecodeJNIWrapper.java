/*
 * Declares static native entry points that take JPEG data in a ByteBuffer or raw bytes in an
 * array, plus integer format codes grouped in two nested classes. A static block loads four native
 * libraries when the class is first used, logging any that fail rather than stopping.
 */
package com.telverel.util;

import android.util.Log;

import com.telverel.receiverutil.Define;

import java.nio.ByteBuffer;

public class TurboJpegDecodeJNIWrapper {
	/**
	 * Each code is the previous one plus one, so RGB565=0, BGR565=1, RGBA=2, BGRA=3, ARGB=4 and
	 * ABGR=5.
	 */
	public static class RGBFMT{
		public static int RGB565 = 0;
		public static int	BGR565 = RGB565 + 1;
		public static int	RGBA = BGR565 + 1;
		public static int	BGRA = RGBA + 1;
		public static int	ARGB = BGRA + 1;
		public static int	ABGR = ARGB + 1;
	};
	/**
	 * Numbered the same way: YV12=0, YV16=1, NV12=2, NV21=3.
	 */
	public static class YUVFMT{
		public static int	YV12 = 0;
		public static int	YV16 = YV12 + 1;
		public static int NV12 = YV16 + 1;
		public static int NV21 = NV12 + 1;
	};
	
	/**
	 * Each load sits in its own try, so one failure does not stop the later loads. A method whose
	 * library failed to load throws UnsatisfiedLinkError only when it is called.
	 */
	static
	{
		try{
			System.loadLibrary("jpeg-turbo-neon");
		}catch (UnsatisfiedLinkError e){
			Log.e(Define.szLog, "Unsatisfied Link Error: Failed to load library [jpeg-turbo-neon]!");
		}
		try{
			System.loadLibrary("jpeg-turbo");
		}catch (UnsatisfiedLinkError e){
			Log.e(Define.szLog, "Unsatisfied Link Error: Failed to load library [jpeg-turbo]!");
		}
		try{
			System.loadLibrary("tjdecode");
		}catch (UnsatisfiedLinkError e){			
			Log.e(Define.szLog, "Unsatisfied Link Error: Failed to load library [tjdecode]!");
		}
		try{
			System.loadLibrary("turbodecode");	
		}catch (UnsatisfiedLinkError e){
			Log.e(Define.szLog, "Unsatisfied Link Error: Failed to load library [turbodecode]!");
		}

	};
	public static native int TurboJpegInit(int iMaxWidth);
	public static native int TurboJpegUnInit();
	
	public static native int TurboJpegJPGToYUV(ByteBuffer bufJPEG, int iOutWidth, int iOutHeight, int iOutFormat);
	public static native int TurboJpegYUVToRGB(byte[] bufYUV, int iOutFormat);
	public static native int TurboJpegDecode(ByteBuffer bufJPEG, int iOutWidth, int iOutHeight, int iOutFormat, byte[] byteOut, int iBufLen);
	
	public TurboJpegDecodeJNIWrapper() {
	}
}
