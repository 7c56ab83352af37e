package com.telverel.opengl20;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A quad covering the whole view in pixel coordinates, matching the renderer's orthographic
 * projection. The arrays are static, so every instance shares and overwrites them.
 */
public class Square {
	
	public static short[] 		indices		= null;
	public static float[] 		vertices	= null;
	public static float[] 		uvs			= null;
	
	public ShortBuffer 			drawListBuffer;
	public FloatBuffer 			vertexBuffer;
	public FloatBuffer 			uvBuffer;
	
	Context mContext = null;
	
	float mScreenWidth = 0;
	float mScreenHeight = 0;
	
	int[] texturenames = new int[1];
	
	Square(Context context) {
		mContext = context;
		// Order matters. The UV buffer must exist before bindCoordData, and the texture and
		// program are created on the GL thread that calls this constructor.
		setUVCoordinate();
		loadTextureID();
		useProgram();
	}
	public void setViewSize(float width, float height) {
		mScreenWidth = width;
		mScreenHeight = height;
		SetupTriangle();
		bindCoordData();    	
	}
	/**
	 * V=0 at the top. The bitmap's first row, uploaded to t=0, lands on the vertices at
	 * y=mScreenHeight, so the image is upright under the y-up projection.
	 */
	public void setUVCoordinate() {
		uvs	= new float[]
  				{
  			        0.0f,  0.0f,   	//0.top left     (V2)
  			        0.0f,  1.0f,   	//1.bottom left  (V1) 
  			        1.0f,  1.0f,   	//2.bottom right (V4)
  			        1.0f,  0.0f,   	//3.top right    (V3)
  			    };		
        // Four bytes per float, so 8 floats take 32 bytes. Client-side attribute arrays must be
        // direct buffers in native byte order.
        ByteBuffer bb = ByteBuffer.allocateDirect(uvs.length * 4);
        bb.order(ByteOrder.nativeOrder());

        uvBuffer = bb.asFloatBuffer();
        uvBuffer.put(uvs);
        ((Buffer) uvBuffer).position(0);		
	}
	public int loadTextureID() {
    	// The texture is bound on unit 0, which setUniform assigns to the sampler. draw() relies
    	// on it staying bound.
    	GLES20.glGenTextures( 1, texturenames, 0 );	// create a textureName ( in here, it is one )
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texturenames[0] );

        // Linear filtering without mipmaps, and edges clamped. The default min filter expects
        // mipmaps, and the default repeat wrap needs power-of-two sizes; a frame of another size
        // would leave the texture incomplete and sample as black.
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texturenames[0];
    }
        
	public void SetupTriangle()
    {
    	// Corners in pixels. For a 1280x768 view the top right is (1280, 768, 0). Until
    	// setViewSize runs, vertices and indices are null and draw() cannot be used.
    	vertices = new float[] 
		{
		        0.0f,  			mScreenHeight,  0.0f,  		//0.top left     (V2)
		        0.0f,   		0.0f,  			0.0f,  		//1.bottom left  (V1) 
		        mScreenWidth,   0.0f,  			0.0f,  		//2.bottom right (V4)
		        mScreenWidth,  	mScreenHeight,  0.0f,  		//3.top right    (V3)
		};
				
				
        // The order of vertexrendering. 
        indices = new short[] {0, 1, 2, 0, 2, 3}; 
        
        // Triangles 0-1-2 and 0-2-3 share the 0-2 diagonal.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
        
        // Two bytes per short, so 6 indices take 12 bytes.
        ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(indices);
        ((Buffer) drawListBuffer).position(0);

    }        
    
	/**
	 * Builds two programs and leaves sp_Image current. setUniform and bindCoordData query their
	 * locations from that program.
	 */
	private void useProgram() {	    			   
        // Set the background frame color
    	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

    	// initialize vertex Shader
    	String vs_SolidColor = 
        		"uniform 	mat4 		uMVPMatrix;" +
        		"attribute 	vec4 		vPosition;" +
        		"void main() {" +
        		"  gl_Position = uMVPMatrix * vPosition;" +
        		"}"; 
    			    
        // initialize fragment Shader
        String fs_SolidColor =
        		"precision mediump float;" +
        		"void main() {" +
        		"  gl_FragColor = vec4(0.5,0,0,1);" +
        		"}";

        // initialize vertex Shader
        int vertexShader = ShaderLoader.loadShader(GLES20.GL_VERTEX_SHADER,vs_SolidColor);
        int fragmentShader = ShaderLoader.loadShader(GLES20.GL_FRAGMENT_SHADER,fs_SolidColor);

        // Create empty OpenGL ES Program
        ShaderLoader.sp_SolidColor = GLES20.glCreateProgram();

        // add the vertex shader to program
        GLES20.glAttachShader(ShaderLoader.sp_SolidColor, vertexShader);

        // add the fragment shader to program
        GLES20.glAttachShader(ShaderLoader.sp_SolidColor, fragmentShader);       

        // creates OpenGL ES program executables
        GLES20.glLinkProgram(ShaderLoader.sp_SolidColor);
        
        
        // initialize vertex Shader
        String vs_Image = 
        		"uniform mat4 uMVPMatrix;" +
        		"attribute vec4 vPosition;" +
        	    "attribute vec2 a_texCoord;" +
        	    "varying vec2 v_texCoord;" +
        		"void main() {" +
        		"  gl_Position = uMVPMatrix * vPosition;" +
        		"  v_texCoord = a_texCoord;" +
        		"}"; 
    			    
        // initialize fragment Shader
        String fs_Image =
        		"precision mediump float;" +
        	    "varying vec2 v_texCoord;" +
        	    "uniform sampler2D s_texture;" +
        	    "void main() {" +
        	    "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
        	    "}"; 
        
        // initialize vertex Shader
        vertexShader = ShaderLoader.loadShader(GLES20.GL_VERTEX_SHADER,vs_Image);
        fragmentShader = ShaderLoader.loadShader(GLES20.GL_FRAGMENT_SHADER,fs_Image);
        
        // Create empty OpenGL ES Program
        ShaderLoader.sp_Image = GLES20.glCreateProgram();

        // add the vertex shader to program
        GLES20.glAttachShader(ShaderLoader.sp_Image, vertexShader);

        // add the fragment shader to program
        GLES20.glAttachShader(ShaderLoader.sp_Image, fragmentShader);

        // creates OpenGL ES program executables
        GLES20.glLinkProgram(ShaderLoader.sp_Image);
                    
        // Add program to OpenGL environment
        GLES20.glUseProgram(ShaderLoader.sp_Image);
   	            
	}
	
	/**
	 * Attribute pointers refer to the client memory of vertexBuffer and uvBuffer. SetupTriangle
	 * replaces vertexBuffer, so this must run again after it, which setViewSize does.
	 */
	public void bindCoordData () {
        int mPositionHandle;
        int mTexCoordLoc;
        // get vPosition parameter
     	mPositionHandle = GLES20.glGetAttribLocation(ShaderLoader.sp_Image, "vPosition");
        
        // Enable a handle to the vertices
     	GLES20.glEnableVertexAttribArray(mPositionHandle);
        
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        
      	// get handle to texture and UV coordinates        
        mTexCoordLoc = GLES20.glGetAttribLocation(ShaderLoader.sp_Image, "a_texCoord" );
        
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        
        GLES20.glVertexAttribPointer ( mTexCoordLoc, 2, GLES20.GL_FLOAT, 
        							   false, 
        							   0, uvBuffer);     
        
	}
	
	/**
	 * Uniforms are written to the program in use, sp_Image. Sampler 0 matches the texture bound on
	 * GL_TEXTURE0.
	 */
	public void setUniform(float[] mtrxProjectionAndView) {
        // get handle to shape's transformation matrix
        int mtrxHandle = GLES20.glGetUniformLocation(ShaderLoader.sp_Image, "uMVPMatrix");
     	// Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mtrxHandle, 1, false, mtrxProjectionAndView, 0);        	
        
        int mSamplerLoc;
        // Get the sampler location
        mSamplerLoc = GLES20.glGetUniformLocation( ShaderLoader.sp_Image, "s_texture" );
        // Set the texture unit to texture unit 0
        GLES20.glUniform1i( mSamplerLoc, 0);       
	}

	
	public void draw(Bitmap bm) {
		// The whole bitmap is uploaded each frame, reallocating the texture storage, so the frame
		// size may change between calls.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);
		
        GLES20.glDrawElements(  GLES20.GL_TRIANGLES, indices.length, 
        		GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
	}
}
