/*
 * Renders the latest received frame bitmap as a GL texture. Producers hand frames in as
 * BitmapHolder objects through a blocking queue of capacity two. When the MOP state is 1,
 * onDrawFrame on the GL thread takes the next holder, marks the previous one available again and
 * draws its bitmap, or redraws the last bitmap when nothing new is queued. Drawing holds
 * MOPReceiver.sDrawBitmapLock while Square uploads and draws the texture.
 */
package com.telverel.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import com.telverel.receiverutil.BitmapHolder;
import com.telverel.receiverutil.Define;
import com.telverel.receiverutil.IDrawFrame;
import com.telverel.receiverutil.MOPReceiver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRender implements GLSurfaceView.Renderer, IDrawFrame {
	
    private Square square;
	private Context context;
	
	public int frames=0; //标示绘制的帧

	public float m_angle = 45.0f;
	
    private boolean m_slide = false; 

	/**
	 * Set to wait, then drawing; the finally block in displayMirrorScreen leaves it at closed
	 * after every call.
	 */
	private int mDrawingStatus = DRAW_STATUS_WAIT;
	public static final int DRAW_STATUS_WAIT = 0;
	public static final int DRAW_STATUS_DRAWING = 1;
	public static final int DRAW_STATUS_CLOSED = 2;
	
	public int mMOPState = 0;
	
	@Override
	public void setMOPStatus(int moPstate) {
		mMOPState = moPstate;
	}

	@Override
	public int getMOPStatus() {
		return mMOPState;
	}
	
    final int FILE_QUEUE_SIZE = 2;
    /**
     * With capacity 2, put blocks a producer while two holders are waiting.
     */
    private BlockingQueue<BitmapHolder> mBitmapQueue = new ArrayBlockingQueue<BitmapHolder>(FILE_QUEUE_SIZE);
    
	protected Bitmap mCanvasBitmap = null;
	
    public OpenGLRender(Context context, boolean isPreLoadImage) {
        this.context=context;//上下文
        square = new Square(context, isPreLoadImage);
    }
    
  	private Paint paint = new Paint();
  	
  	@Override
  	public void notifyBitmapQueue() {
  		
  		// Queues an empty holder without clearing first, so this call blocks while the queue is
  		// full.
  		BitmapHolder holder = new BitmapHolder();
        try {
			mBitmapQueue.put(holder);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
  	}
  	
  	@Override
    public void putBitmapQueue(BitmapHolder holder) {

    	// Passing the queue to its own removeAll empties it, so pending holders are discarded and
    	// the new one is drawn next.
    	mBitmapQueue.removeAll(mBitmapQueue);
    	
        try {
			mBitmapQueue.put(holder);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void clearBitmapQueue() {
    	mBitmapQueue.clear();
    }
    
    public void setCanvasBitmap(Bitmap bm) {
    	mCanvasBitmap = bm;
    }
	
    Canvas mCanvas = null;
    BitmapHolder mHolder = null;
	@Override
	public void onDrawFrame(GL10 gl) {
		
		// State 0 draws the standby screen, which does nothing, 1 draws the mirrored bitmap, and
		// any other value leaves the frame untouched.
		if(mMOPState == 0) {
			this.displayStandByScreen(gl);
		}else if(mMOPState == 1){
			this.displayMirrorScreen(gl);
		}
	}
	
	public void displayStandByScreen(GL10 gl) {
	}
	
	public void displayMirrorScreen(GL10 gl) {
		try {
            if (mBitmapQueue.size() > 0) {
                mDrawingStatus = DRAW_STATUS_WAIT;
                
                // The holder drawn last is released only once a newer one is ready, so the
                // renderer always keeps one bitmap it can redraw.
                if (mHolder != null) {
                    mHolder.setAvailable(true);
                }

                // The size is checked first, so with this thread as the only taker, take returns
                // at once.
                mHolder = mBitmapQueue.take();
                mHolder.setAvailable(false);
            }

            if(mHolder != null)
            	mCanvasBitmap = mHolder.getBitmap();

	        if(mCanvasBitmap != null) {
	        	draw(gl, mCanvasBitmap);
	        }else{
	        	if(Define.mDebugLog) {
	        		Log.w(Define.szLog, "OpenGLRender onDrawFrame mCanvasBitmap is null");
	        	}
	        }
            
	        mDrawingStatus = DRAW_STATUS_DRAWING;
            
        } catch (InterruptedException e) {
        	mDrawingStatus = DRAW_STATUS_DRAWING;
	        draw(gl, mCanvasBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
        	//真正结束
        	mDrawingStatus = DRAW_STATUS_CLOSED;
        }
	}
	
	@Override
    public void moveBitmap(final float switchRate, final float x, final float y) {
    }
    
	public void draw(GL10 gl, Bitmap bm) {

	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);             //清除屏幕和深度缓存    
	    gl.glLoadIdentity();                                               //重置当前的模型观察矩阵
        // With the 45-degree field of view from onSurfaceChanged, a plane at this depth spans y
        // from -1 to 1, since 2.414 × tan 22.5° ≈ 1.
        gl.glTranslatef(0.0f, 0.0f, -2.414f);

        try {
        	// Held across the texture upload and the draw, and released in finally even when
        	// either throws.
        	MOPReceiver.sDrawBitmapLock.lock();
        
	       	square.changeGLTexture(gl, bm);
	    
	    	square.draw(gl);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	MOPReceiver.sDrawBitmapLock.unlock(); 
        }
        
        frames++;
	}
 
	//当surface发生改变，例如竖屏转横屏的时候调用此方法 
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    // A zero height is replaced by 1.
	    gl.glViewport(0, 0, width, height == 0 ? 1 : height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
    	// The aspect is fixed at 1 whatever the width and height, so the image stretches to fill a
    	// non-square viewport.
    	GLU.gluPerspective(gl, m_angle, 1f, 0.1f, 50f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
	}

	/**
	 * 该方法在GL声场创建或者重新建立的时候会掉
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) { 

	    gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // LEQUAL lets fragments at the cleared depth of 1.0 still pass the depth test.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
        GL10.GL_NICEST);
    }
}
