/*
 * Loads a native ffmpegutil library when the class is first used, picking the NEON build when
 * CheckNeonJniWrapper reports support. It then exposes two static native decoders that fill a
 * caller-supplied byte array.
 */
package com.telverel.util;

import android.util.Log;

import com.telverel.receiverutil.CheckNeonJniWrapper;
import com.telverel.receiverutil.Define;

import java.nio.ByteBuffer;

public class FFMpegUtilJniWrapper 
{
	private boolean mIsInit = false;
	
	static {
		
		try {
			if (CheckNeonJniWrapper.IsNeonSupport() == 1) {
				System.loadLibrary("ffmpegutil-neon");
				
				if (Define.mDebugLog) Log.i("receiver", "load ffmpegutil-neon");					
			} else {
				System.loadLibrary("ffmpegutil");

				if (Define.mDebugLog) Log.i("receiver", "load ffmpegutil");				
			}
		} catch(UnsatisfiedLinkError e) {
			// A load failure is only logged, so the class still initialises and a later call to
			// either native method throws UnsatisfiedLinkError.
			Log.e("receiver", "FFMpegUtilJniWrapper:: Unsatisfied Link Error: Failed to load library [ffmpegutil]!");
		}

	};	
	
	public native static int DecodeH264(ByteBuffer bufH264, int h264Size, int Width, int Height, byte[] outBmp, int outBmpSize);

	public native static int DecodeJpeg(ByteBuffer bufJpeg, int jpegSize, int Width, int Height, byte[] outBmp, int outBmpSize);
	
}
