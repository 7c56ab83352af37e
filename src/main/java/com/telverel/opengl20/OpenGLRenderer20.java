/*
 * Shows the newest mirrored frame on a GLSurfaceView. Producers hand in BitmapHolder objects
 * through putBitmapQueue or notifyBitmapQueue. On each GL frame, and only while the MOP state is
 * 1, the renderer takes a queued holder if one is waiting, flags the previous holder available
 * again, and uploads the holder's bitmap as a texture through Square. onSurfaceCreated must run
 * before onSurfaceChanged or any drawing, because it creates the Square both of them use. Each
 * upload runs under MOPReceiver.sDrawBitmapLock, which is shared with any other code that takes
 * that lock.
 */
package com.telverel.opengl20;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.telverel.receiverutil.BitmapHolder;
import com.telverel.receiverutil.Define;
import com.telverel.receiverutil.IDrawFrame;
import com.telverel.receiverutil.MOPReceiver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer20 implements GLSurfaceView.Renderer, IDrawFrame {
	
	public static final int DRAW_STATUS_WAIT = 0;
	public static final int DRAW_STATUS_DRAWING = 1;
	public static final int DRAW_STATUS_CLOSED = 2;
	
	private int mDrawingStatus = DRAW_STATUS_WAIT;
	
	/**
	 * Set through setMOPStatus; onDrawFrame draws only when this equals 1, and any other value
	 * skips drawing for that frame.
	 */
	public int mMOPState = 0;	
	
	final int FILE_QUEUE_SIZE = 2;
	/**
	 * Holds at most two holders. putBitmapQueue empties it before each put, so a frame the
	 * renderer has not taken yet is replaced rather than queued behind.
	 */
	private BlockingQueue<BitmapHolder> mBitmapQueue = new ArrayBlockingQueue<BitmapHolder>(
			FILE_QUEUE_SIZE);
	protected Bitmap mCanvasBitmap = null;
	/**
	 * Holder being shown. It is flagged unavailable while shown and flagged available again once a
	 * newer holder replaces it.
	 */
	BitmapHolder mHolder = null;

	private final float[] mtrxProjection = new float[16];
	private final float[] mtrxView = new float[16];
	private final float[] mtrxProjectionAndView = new float[16];	

	long mLastTime;  

	Context mContext = null;
	
	float mScreenWidth = 1280f;	
	float mScreenHeight = 768f;
	
	Square mSquare = null;
	
	public OpenGLRenderer20(Context c)
    {
		mContext = c;
		mLastTime = System.currentTimeMillis() + 100;
    }
	
	public void onPause() {

	}

	public void onResume() {
		mLastTime =  System.currentTimeMillis();
	}
		 
    public void onDrawFrame(GL10 gl)
    {
		if (mMOPState == 1) {	
			displayMirrorScreen();
		}
    }
    
    private void displayMirrorScreen() {		
		try {		
			
			// take() is called only when something is queued, so the GL thread never blocks here.
			// With an empty queue the last bitmap is drawn again.
			if (mBitmapQueue.size() > 0) {
				mDrawingStatus = DRAW_STATUS_WAIT;
				if (mHolder != null) {
					mHolder.setAvailable(true);
				}
	
				// Example: holder A is on screen and B arrives. A is set available, then B is
				// taken and set unavailable.
				mHolder = mBitmapQueue.take();
				mHolder.setAvailable(false);				
			}
	
			if (mHolder != null) {
				mCanvasBitmap = mHolder.getBitmap();
			}
	
			// mCanvasBitmap keeps its value across frames, which lets an empty queue still redraw
			// the previous frame.
			if (mCanvasBitmap != null) {
				draw(mCanvasBitmap);
			} else if (Define.mDebugLog) {
				Log.w(Define.szLog, "OpenGL20Renderer onDrawFrame mCanvasBitmap is null");
			}
			mDrawingStatus = DRAW_STATUS_DRAWING;
		} catch (InterruptedException e) {
			// An interrupted take still redraws whatever bitmap is current.
			mDrawingStatus = DRAW_STATUS_DRAWING;
			draw(mCanvasBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Runs after every path, so the status is CLOSED whenever this method returns.
			mDrawingStatus = DRAW_STATUS_CLOSED;			
		}
    }
    
    private void draw(Bitmap bm) {
        try{
        	// mSquare is null until onSurfaceCreated has run. Exceptions from drawing are printed,
        	// and the finally block still releases the lock.
        	MOPReceiver.sDrawBitmapLock.lock();
			mSquare.draw(bm);
        }catch (Exception e){
        	e.printStackTrace();
        }finally{
        	MOPReceiver.sDrawBitmapLock.unlock();
        }
	}

	public void onSurfaceChanged(GL10 unused, int width, int height)
    {
    	 mScreenWidth = width;
    	 mScreenHeight = height;
    	 
    	 // Define the viewport
    	 GLES20.glViewport(0, 0, (int)mScreenWidth, (int)mScreenHeight);
    	 
    	 // Clear our matrices
    	 for(int i=0;i<16;i++)
    	 {
    		 mtrxProjection[i] = 0.0f;
    		 mtrxView[i] = 0.0f;
    		 mtrxProjectionAndView[i] = 0.0f;
    	 }
    	 // Setup our screen width and height for normal sprite translation.
    	 Matrix.orthoM(mtrxProjection, 0, 0f, mScreenWidth, 0.0f, mScreenHeight, 0, 50);

    	 // Set the camera position (View matrix)
    	 Matrix.setLookAtM(mtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    	 
    	 // Calculate the projection and view transformation
    	 Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);   	 
    	 
    	 // Rebuilds the quad to span the whole surface and uploads the combined matrix to the
    	 // shader. Example: for a 1280x768 surface, x runs 0..1280 and y runs 0..768, with the
    	 // origin at the bottom left.
    	 mSquare.setViewSize(mScreenWidth, mScreenHeight);
    	 mSquare.setUniform(mtrxProjectionAndView);
    }
    
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
         // Square's constructor issues GL calls, so it is built here, where the GL context is
         // current on the render thread.
         mSquare = new Square(mContext);
    }

	@Override
	public void setMOPStatus(int nStatus) {
		mMOPState = nStatus;
	}

	@Override
	public int getMOPStatus() {
		return mMOPState;
	}
	
	@Override
	public void clearBitmapQueue() {
		mBitmapQueue.clear();
	}
	
	@Override
	public void putBitmapQueue(BitmapHolder bmpHolder) {
		// Empties the queue first so that only the newest holder waits to be drawn.
		mBitmapQueue.removeAll(mBitmapQueue);
		try {
			mBitmapQueue.put(bmpHolder);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts an empty BitmapHolder without clearing the queue. If both slots are full, put blocks
	 * until the renderer takes one.
	 */
	public void notifyBitmapQueue() {
		BitmapHolder holder = new BitmapHolder();
		try {
			mBitmapQueue.put(holder);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void moveBitmap(float switch_rate, float persentage_x, float persentage_y) {

	}
	
}
