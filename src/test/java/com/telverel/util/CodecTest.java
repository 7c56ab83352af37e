/*
 * Runs the JNI codec wrappers over one small synthetic picture and checks both their results and
 * their refusals. A 32x16 RGBA image, red on the left half and blue on the right, is JPEG-encoded
 * by TurboJpegJni. It is then decoded back by TurboJpegJni, TurboJpegDecodeJNIWrapper and
 * FFMpegUtilJniWrapper, both directly and through YUV. Since JPEG and YUV lose detail, pixels are
 * sampled a few columns away from the colour edge and compared with a tolerance of 12 per channel.
 * Bad sizes and non-JPEG bytes must give a negative return.
 */
package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telverel.receiverutil.CheckNeonJniWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.ByteBuffer;

/** The codec wrappers through the native stand-ins in stubs/native. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
	static final int W = 32, H = 16;

	/** Left half red, right half blue, as RGBA. */
	static byte[] image() {
		byte[] rgba = new byte[W * H * 4];
		for (int i = 0; i < W * H; i++) {
			// i % W is the column, so columns 0 to 15 are red and columns 16 to 31 are blue.
			boolean left = i % W < W / 2;
			rgba[4 * i] = (byte) (left ? 220 : 20);
			rgba[4 * i + 1] = 30;
			rgba[4 * i + 2] = (byte) (left ? 20 : 210);
			rgba[4 * i + 3] = (byte) 255;
		}
		return rgba;
	}

	static void assertPixel(int r, int g, int b, byte[] buf, int offset) {
		// & 0xff reads each signed byte as a value from 0 to 255 before the comparison.
		assertTrue("red " + (buf[offset] & 0xff), Math.abs((buf[offset] & 0xff) - r) <= 12);
		assertTrue("green " + (buf[offset + 1] & 0xff), Math.abs((buf[offset + 1] & 0xff) - g) <= 12);
		assertTrue("blue " + (buf[offset + 2] & 0xff), Math.abs((buf[offset + 2] & 0xff) - b) <= 12);
	}

	static byte[] jpeg() {
		// 64 KiB is far above what a 32x16 JPEG needs, and copyOf then trims the array to the size
		// EncodeJpeg returned.
		byte[] out = new byte[64 * 1024];
		int size = TurboJpegJni.EncodeJpeg(W, H, TurboJpegJni.PF_RGBA, image(), W * H * 4, out, out.length);
		assertTrue(size > 0);
		return java.util.Arrays.copyOf(out, size);
	}

	static ByteBuffer direct(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.allocateDirect(bytes.length);
		buf.put(bytes).flip();
		return buf;
	}

	@Test
	public void turboJpegEncodesAndDecodesAnImage() {
		byte[] jpg = jpeg();
		byte[] rgba = new byte[W * H * 4];
		assertEquals(rgba.length, TurboJpegJni.DecodeJpeg(jpg, jpg.length, rgba, rgba.length, TurboJpegJni.PF_RGBA));
		// Row 8, column 2 is byte (8*32+2)*4 = 1032, well inside the red half. Column 29 is byte
		// 1140, inside the blue half.
		assertPixel(220, 30, 20, rgba, (8 * W + 2) * 4);
		assertPixel(20, 30, 210, rgba, (8 * W + W - 3) * 4);
	}

	@Test
	public void turboJpegRefusesSmallBuffersAndNonJpegBytes() {
		byte[] jpg = jpeg();
		assertTrue(TurboJpegJni.DecodeJpeg(jpg, jpg.length, new byte[10], 10, TurboJpegJni.PF_RGBA) < 0);
		// Ten bytes of input, where 32*16*4 = 2048 are needed, must be refused.
		assertTrue(TurboJpegJni.EncodeJpeg(W, H, TurboJpegJni.PF_RGBA, new byte[10], 10, new byte[1000], 1000) < 0);
		byte[] text = "this is not a jpeg".getBytes();
		assertTrue(TurboJpegJni.DecodeJpeg(text, text.length, new byte[W * H * 4], W * H * 4, TurboJpegJni.PF_RGBA) < 0);
	}

	@Test
	public void yuvRoundTripKeepsTheColours() {
		byte[] rgba = image(), rgb = new byte[W * H * 3];
		// Drops alpha by copying only the first three bytes of each pixel.
		for (int i = 0; i < W * H; i++) System.arraycopy(rgba, 4 * i, rgb, 3 * i, 3);
		// 32*16*3/2 = 768 bytes, which is a full-size luma plane of 512 bytes plus two
		// quarter-size chroma planes of 128 bytes each.
		byte[] yuv = new byte[W * H * 3 / 2];
		assertEquals(yuv.length, TurboJpegJni.RgbToYuv(W, H, rgb, rgb.length, yuv, yuv.length));
		byte[] back = new byte[rgb.length];
		assertEquals(back.length, TurboJpegJni.YuvToRgb(W, H, yuv, yuv.length, back, back.length));
		assertPixel(220, 30, 20, back, (8 * W + 2) * 3);
		assertPixel(20, 30, 210, back, (8 * W + W - 3) * 3);
		assertTrue(TurboJpegJni.YuvToRgb(W, H, yuv, 10, back, back.length) < 0);
	}

	@Test
	public void decodeWrapperDecodesToRgbAndThroughYuv() {
		ByteBuffer jpg = direct(jpeg());
		assertEquals(0, TurboJpegDecodeJNIWrapper.TurboJpegInit(W));
		try {
			byte[] out = new byte[W * H * 4];
			assertEquals(out.length, TurboJpegDecodeJNIWrapper.TurboJpegDecode(jpg, W, H,
					TurboJpegDecodeJNIWrapper.RGBFMT.RGBA, out, out.length));
			assertPixel(220, 30, 20, out, (8 * W + 2) * 4);

			assertEquals(W * H * 3 / 2, TurboJpegDecodeJNIWrapper.TurboJpegJPGToYUV(jpg, W, H, TurboJpegDecodeJNIWrapper.YUVFMT.NV21));
			byte[] rgba = new byte[W * H * 4];
			// This call is given no YUV input, so its result depends on the frame that
			// TurboJpegJPGToYUV produced just before, and the order of the two calls matters.
			assertEquals(rgba.length, TurboJpegDecodeJNIWrapper.TurboJpegYUVToRGB(rgba, TurboJpegDecodeJNIWrapper.RGBFMT.RGBA));
			assertPixel(20, 30, 210, rgba, (8 * W + W - 3) * 4);

			assertTrue(TurboJpegDecodeJNIWrapper.TurboJpegDecode(direct("not a jpeg".getBytes()), W, H,
					TurboJpegDecodeJNIWrapper.RGBFMT.RGBA, out, out.length) < 0);
		} finally {
			// Runs even when an assertion fails, pairing the TurboJpegInit above.
			TurboJpegDecodeJNIWrapper.TurboJpegUnInit();
		}
	}

	@Test
	public void ffmpegDecodesH264AndJpeg() throws Exception {
		byte[] h264;
		try (InputStream in = getClass().getResourceAsStream("/data/green.h264")) {
			h264 = in.readAllBytes();
		}
		// a few frames of one colour, 0x20C040, made with Debian's ffmpeg
		byte[] bmp = new byte[64 * 48 * 4];
		assertEquals(bmp.length, FFMpegUtilJniWrapper.DecodeH264(direct(h264), h264.length, 64, 48, bmp, bmp.length));
		// Row 24, column 32 is the middle of the 64x48 frame.
		assertPixel(0x20, 0xC0, 0x40, bmp, (24 * 64 + 32) * 4);

		byte[] jpg = jpeg();
		byte[] rgb565 = new byte[W * H * 2];
		assertEquals(rgb565.length, FFMpegUtilJniWrapper.DecodeJpeg(direct(jpg), jpg.length, W, H, rgb565, rgb565.length));
		// Each RGB565 pixel takes two bytes, low byte first. Its top five bits are red, so an
		// 8-bit red of 220 scales to 220/8 = 27.
		int pixel = (rgb565[(8 * W + 2) * 2] & 0xff) | (rgb565[(8 * W + 2) * 2 + 1] & 0xff) << 8;
		assertTrue("red of RGB565 " + (pixel >> 11), Math.abs((pixel >> 11) - 220 / 8) <= 2);

		// Four output bytes are given, where 32*16*2 = 1024 are needed.
		assertTrue(FFMpegUtilJniWrapper.DecodeJpeg(direct(jpg), jpg.length, W, H, new byte[4], 4) < 0);
	}

	@Test
	public void neonSupportFollowsTheMachine() {
		String arch = System.getProperty("os.arch");
		int expected = arch.equals("aarch64") || arch.startsWith("arm") ? 1 : 0;
		assertEquals(expected, CheckNeonJniWrapper.IsNeonSupport());
	}
}
