/*
 * Draws a textured quad that covers -1..1 on both axes, for the GL10 renderer. On the GL thread,
 * changeGLTexture creates one texture name on its first call, binds that texture and replaces its
 * image with the bitmap's pixels reordered to RGBA bytes. draw then feeds the two static buffers
 * as a four-vertex triangle strip. draw binds nothing itself, so it shows whichever texture is
 * bound, which is the one changeGLTexture bound last. Both buffers are direct and in native order,
 * as GL client arrays need.
 */
package com.telverel.opengl;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad from -1 to 1 on both axes, which OpenGLRender's projection fits to the view. The
 * texture takes each new frame's pixels, uploaded as RGBA.
 */
public class Square {
	/**
	 * The four corners are in triangle-strip order, three floats each. The strip makes the
	 * triangles (0,1,2) and (1,2,3), which together cover the square, so reordering the corners
	 * breaks the fill.
	 */
	private static final float[] VERTICES = {
			-1.0f, -1.0f, 0.0f,		// bottom left
			 1.0f, -1.0f, 0.0f,		// bottom right
			-1.0f,  1.0f, 0.0f,		// top left
			 1.0f,  1.0f, 0.0f,		// top right
	};
	// The bitmap's first row is t=0, so the top vertices take t=0.
	private static final float[] TEXTURE = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f,
	};

	private final FloatBuffer mVertexBuffer = toBuffer(VERTICES);
	private final FloatBuffer mTextureBuffer = toBuffer(TEXTURE);
	/**
	 * Holds one texture name, which is generated once and reused for every frame; mHasTexture
	 * records that the name exists.
	 */
	private final int[] mTextures = new int[1];
	private boolean mHasTexture = false;

	/**
	 * isPreLoadImage asks for no image here: the texture is made with the first frame.
	 */
	public Square(Context context, boolean isPreLoadImage) {
	}

	/**
	 * Copies the floats into a direct buffer of 4 bytes per float in native order and rewinds it
	 * to 0 so GL reads from the first value. For example, the 12 vertex floats take 48 bytes.
	 */
	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	public void changeGLTexture(GL10 gl, Bitmap bm) {
		// Only the first call generates a name; later calls upload into the same texture.
		if (!mHasTexture) {
			gl.glGenTextures(1, mTextures, 0);
			mHasTexture = true;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// GL_RGBA wants the bytes R, G, B, A: each ARGB pixel is rotated by a byte.
		int[] argb = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(argb, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		ByteBuffer pixels = ByteBuffer.allocateDirect(argb.length * 4);
		for (int c : argb) {
			// For 0xAARRGGBB, c << 8 gives 0xRRGGBB00 and c >>> 24 gives 0x000000AA, so the int is
			// 0xRRGGBBAA. putInt writes it big-endian, which is a new ByteBuffer's default order,
			// so the bytes come out R, G, B, A.
			pixels.putInt((c << 8) | (c >>> 24));
		}
		// Rewinds after the puts; without this GL would start reading at the buffer's end.
		pixels.position(0);
		// Replaces the whole level-0 image at the bitmap's size on every call, so a frame of a new
		// size needs no other step.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bm.getWidth(), bm.getHeight(), 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
	}

	public void draw(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
		// 12 floats / 3 per vertex = 4 vertices.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES.length / 3);
		// Turns the client states off again so later draws on this context don't pick up these
		// arrays.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
