/*
 * Tests SampleRateConverter by catching its output. converter() hands it an AudioTrack whose write
 * copies the samples into written instead of playing them. Input comes from pcm16, whose sample
 * values encode frame and channel, so each output value shows where it was read from.
 */
package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SampleRateConverterTest {
	short[] written;

	SampleRateConverter converter() {
		SampleRateConverter src = new SampleRateConverter();
		src.setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM) {
			@Override
			public int write(short[] data, int offset, int size) {
				// The whole array is copied, with offset and size ignored, so written.length
				// checks that the converter passes an array of exactly the output length.
				written = data.clone();
				return size;
			}
		});
		return src;
	}

	/** Little-endian 16-bit frames, each channel holding value(frame). */
	static byte[] pcm16(int frames, int channels) {
		byte[] pcm = new byte[frames * channels * 2];
		for (int f = 0; f < frames; f++) {
			for (int c = 0; c < channels; c++) {
				// Frame f, channel c holds f*10+c, so frame 440 of a mono buffer is 4400.
				int v = f * 10 + c;
				pcm[(f * channels + c) * 2] = (byte) v;
				pcm[(f * channels + c) * 2 + 1] = (byte) (v >> 8);
			}
		}
		return pcm;
	}

	@Test
	public void resamples44100To48000() {
		SampleRateConverter src = converter();
		src.init(44100, 1, 48000, 16);
		byte[] in = pcm16(441, 1);
		src.SRC(in, 44100, in.length, 48000, 1, 16);
		// 441 frames at 44100 become 480 at 48000, and the first and last input frames land on the
		// first and last outputs.
		assertEquals(480, written.length);
		assertEquals(0, written[0]);
		assertEquals(4400, written[479]);
		// 240 * 440 / 479 = 220.46 frames in: between 2200 and 2210
		assertEquals(2204.6, written[240], 1.0);
	}

	@Test
	public void stereoTakesTheFirstChannelIntoBoth() {
		SampleRateConverter src = converter();
		src.init(24000, 2, 48000, 16);
		byte[] in = pcm16(100, 2);
		src.SRC(in, 24000, in.length, 48000, 2, 16);
		// 100 stereo frames at double the rate give 200 frames, which is 400 samples. Sample 398
		// is 990, the first channel of frame 99, not the 991 of its second channel.
		assertEquals(400, written.length);
		for (int i = 0; i < 400; i += 2) assertEquals(written[i], written[i + 1]);
		assertEquals(990, written[398]);
	}

	@Test
	public void eightBitSamplesAreUnsignedAndScaledTo16Bits() {
		SampleRateConverter src = converter();
		src.init(8000, 1, 8000, 8);
		src.SRC(new byte[] { (byte) 192, 64, (byte) 128, (byte) 255 }, 8000, 4, 8000, 1, 8);
		// Each byte minus 128, times 256: 192 gives 16384, 64 gives -16384, 128 gives 0 and 255
		// gives 32512.
		assertEquals(16384, written[0]);
		assertEquals(-16384, written[1]);
		assertEquals(0, written[2]);
		assertEquals(32512, written[3]);
	}

	@Test
	public void onlyTheGivenSizeOfALargerBufferIsConverted() {
		SampleRateConverter src = converter();
		src.init(44100, 1, 48000, 16);
		byte[] in = pcm16(441, 1);
		// The array is twice as long, but size says 882 bytes, so the output is the same 480
		// samples.
		src.SRC(Arrays.copyOf(in, in.length * 2), 44100, in.length, 48000, 1, 16);
		assertEquals(480, written.length);
		assertEquals(4400, written[479]);
	}

	@Test
	public void invalidArgumentsChangeNothingAndWriteNothing() {
		// Each converter() call makes a fresh converter that shares the written field, so null
		// there means write was never called.
		converter().SRC(null, 44100, 0, 48000, 1, 16);
		assertNull(written);
		converter().SRC(new byte[4], 1, 4, 48000, 1, 16);   // rate 1: refused
		assertNull(written);

		SampleRateConverter src = converter();
		src.init(44100, 3, 48000, 16);   // three channels: refused
		src.init(44100, 1, 48000, 12);   // twelve bits: refused
		// still unset, so the call's own values are taken
		byte[] in = pcm16(10, 1);
		src.SRC(in, 8000, in.length, 16000, 1, 16);
		assertEquals(20, written.length);
	}
}
