/*
 * Creates a shader of the given GLES20 type, sets its source and compiles it, then returns the
 * handle for a program to attach. The two static fields hold program handles for other classes to
 * share.
 */
package com.telverel.opengl20;

import android.opengl.GLES20;

/**
 * Compiles the shaders and holds the two programs that Square builds.
 */
public class ShaderLoader {
	public static int sp_SolidColor;
	public static int sp_Image;

	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
