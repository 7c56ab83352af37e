/*
 * Checks the frame queues of OpenGLRender, OpenGLRenderer20 and PinchTextureView: several queued
 * holders collapse to the newest, the holder being drawn is marked unavailable, and the holder it
 * replaces becomes available again. GL10 is replaced by a proxy that records the colour of the
 * first pixel of every uploaded texture. GLES20 texture parameters are captured by a shadow, so no
 * real GL surface is needed.
 */
package com.telverel.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;

import com.telverel.opengl20.OpenGLRenderer20;
import com.telverel.receiverutil.BitmapHolder;
import com.telverel.receiverview.PinchTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The renderers' and the panel's frame queue: only the newest frame is drawn. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
	/**
	 * Wraps an 8 by 8 bitmap of a single colour in a holder.
	 */
	static BitmapHolder holder(int color) {
		Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		BitmapHolder holder = new BitmapHolder();
		holder.setBitmap(bm);
		return holder;
	}

	@Test
	public void openGLRenderDrawsTheNewestFrameAndFreesTheOneItReplaces() {
		final List<Integer> uploaded = new ArrayList<Integer>();
		GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			if (m.getName().equals("glTexImage2D")) {
				// Argument 8 of glTexImage2D is the pixel buffer, whose first three bytes are read
				// as red, green and blue.
				ByteBuffer px = (ByteBuffer) a[8];
				uploaded.add(Color.rgb(px.get(0) & 0xff, px.get(1) & 0xff, px.get(2) & 0xff));
			}
			return null;
		});
		OpenGLRender render = new OpenGLRender(RuntimeEnvironment.getApplication(), false);
		BitmapHolder red = holder(Color.RED), green = holder(Color.GREEN), blue = holder(Color.BLUE);
		render.putBitmapQueue(red);
		render.putBitmapQueue(green);
		render.onDrawFrame(gl);           // state 0: the standby screen, nothing drawn
		assertTrue(uploaded.isEmpty());

		// Status 1 makes draws take frames: the newer green is uploaded, and red, which was
		// skipped, stays available.
		render.setMOPStatus(1);
		render.onDrawFrame(gl);
		assertEquals(Color.GREEN, (int) uploaded.get(0));
		assertFalse(green.isAvailable());
		assertTrue(red.isAvailable());

		render.putBitmapQueue(blue);
		render.onDrawFrame(gl);
		render.onDrawFrame(gl);           // nothing new: the same frame again
		// Both draws upload blue, and green is freed once blue replaces it.
		assertEquals(Color.BLUE, (int) uploaded.get(1));
		assertEquals(Color.BLUE, (int) uploaded.get(2));
		assertFalse(blue.isAvailable());
		assertTrue(green.isAvailable());
	}

	@Test
	public void openGLRenderer20TakesFramesOnlyInState1() {
		OpenGLRenderer20 render = new OpenGLRenderer20(RuntimeEnvironment.getApplication());
		BitmapHolder red = holder(Color.RED), green = holder(Color.GREEN);
		render.putBitmapQueue(red);
		// In state 0 a draw with a null GL leaves the queue alone, so red is still queued.
		render.onDrawFrame(null);
		assertTrue(red.isAvailable());    // still queued

		render.setMOPStatus(1);
		render.putBitmapQueue(green);
		render.onDrawFrame(null);         // no GL surface here: the draw fails, the frame is taken
		assertFalse(green.isAvailable());
		assertTrue(red.isAvailable());
	}

	/** Keeps the texture parameters that are set. */
	@Implements(GLES20.class)
	public static class TexParameters {
		/**
		 * Static and never cleared, so the test checks with containsAll rather than exact
		 * equality.
		 */
		static final List<String> set = new ArrayList<String>();

		@Implementation
		protected static void glTexParameteri(int target, int pname, int param) {
			set.add(pname + "=" + param);
		}
	}

	@Test
	@Config(shadows = TexParameters.class)
	public void openGLRenderer20ClampsItsTextureSoFramesOfAnySizeShow() {
		// Null GL and config are enough here because the GLES20 calls go to the shadow; both wrap
		// modes must be clamp-to-edge.
		new OpenGLRenderer20(RuntimeEnvironment.getApplication()).onSurfaceCreated(null, null);
		assertTrue(TexParameters.set.containsAll(Arrays.asList(GLES20.GL_TEXTURE_WRAP_S + "=" + GLES20.GL_CLAMP_TO_EDGE,
				GLES20.GL_TEXTURE_WRAP_T + "=" + GLES20.GL_CLAMP_TO_EDGE)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)   // so that the canvas really draws
	public void panelDrawsTheNewestFrame() {
		PinchTextureView panel = new PinchTextureView(RuntimeEnvironment.getApplication(), null);
		// At 8 by 8 the pixel at (4,4) lies inside the drawn frame.
		panel.layout(0, 0, 8, 8);
		panel.setCanvasSize(8, 8);
		BitmapHolder red = holder(Color.RED), green = holder(Color.GREEN);
		panel.putBitmapQueue(red);
		panel.putBitmapQueue(green);
		Bitmap screen = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		panel.doDraw(new Canvas(screen));
		assertEquals(Color.GREEN, screen.getPixel(4, 4));
		assertFalse(green.isAvailable());

		// Queuing red again and drawing replaces green, which becomes available.
		panel.putBitmapQueue(red);
		panel.doDraw(new Canvas(screen));
		assertEquals(Color.RED, screen.getPixel(4, 4));
		assertTrue(green.isAvailable());
	}
}
