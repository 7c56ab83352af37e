/*
 * Shows received frames on a TextureView and lets the user pan and pinch-zoom them. A producer
 * hands frames in through putBitmapQueue, and doDraw takes the newest BitmapHolder from a two-slot
 * queue, marks it unavailable while it is drawn and releases the one it replaces. Touch events
 * feed a GestureDetector and a ScaleGestureDetector, whose callbacks edit zoomMatrix;
 * notifyBitmapQueue then interrupts the render thread so a waiting draw repeats the current bitmap
 * under the new matrix. canvasMatrix scales canvas-sized coordinates to the view, so zoomMatrix
 * and the source rectangle work in canvas pixels. The render thread is started and stopped through
 * the synchronized methods or mHandler, and a destroyed surface closes it.
 */
package com.telverel.receiverview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.telverel.receiverutil.BitmapHolder;
import com.telverel.receiverutil.Define;
import com.telverel.receiverutil.IDrawFrame;
import com.telverel.receiverutil.MOPReceiver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * TextureView that renders received frames and supports pan and pinch to zoom.
 */
public class PinchTextureView extends TextureView implements ScaleGestureDetector.OnScaleGestureListener,
TextureView.SurfaceTextureListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,IDrawFrame{

	/**
	 * Message codes read by mHandler: 0 closes the render thread and 1 opens it.
	 */
	final int WHAT_CLOSE_RENDER_THREAD = 0;
	final int WHAT_OPEN_RENDER_THREAD = 1;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;
	public static final int MOUSEMOVE = 3;
	public static final int WHEEL = 4;
	/**
	 * Live touch state read by onDrawBitmap: DRAG or ZOOM forces drawing through the matrix, while
	 * NONE or WHEEL allows the cropped source-rectangle path.
	 */
	protected int mode = NONE;
	protected int mGestureMode = NONE;
	public static final int NONE = 0;

	// for canvas matrix calculation
	private Matrix savedMatrix = new Matrix();      // zoom matrix saved on touch down
	/**
	 * Buffer shared by the touch handlers: each touch event and each position getter refill it
	 * from zoomMatrix, and onDown and onScale read it, so it holds the values of the last refill.
	 */
	private float[] matrixValue = new float[9];     // current matrix value
	private Matrix zoomMatrix = new Matrix(); 
	protected float desX = 0;
	protected float desY = 0;
	/**
	 * Reloaded from the matrix scale on every touch event, but onScale overwrites it with the
	 * per-event scale factor until the next event reloads it.
	 */
	protected float scale = 1.5f;					// current scale size
	private PointF start = new PointF();			// touch down start point
	/**
	 * scaleW/scaleH are the zoomed canvas size and newX/newY the overflow past the canvas, so a
	 * valid translation lies in [-newX, 0]; for example canvasW 1000 at scale 2 gives scaleW 2000
	 * and newX 1000.
	 */
	private float scaleW = 0;
	private float scaleH = 0;
	/**
	 * Translation at touch down, the base that onScroll adds its delta to before clamping.
	 */
	private float downX = 0;
	private float downY = 0;
	private float newX = 0;
	private float newY = 0;
	private float moveX = 0;
	private float moveY = 0;
	private float preScale=0;
	private float deltaX =0;
	private float deltaY =0;
	/**
	 * Translation restored when a release finds the zoom below 1.
	 */
	private float initPosX = 0;
	private float initPosY = 0;
	
	private Matrix canvasMatrix = new Matrix();		// matrix for canvas resize
	
	Bitmap  bitmap = null;
	private  Paint mPaint = null;
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 5f;
	/**
	 * Canvas size set by setCanvasSize, the frame size that zoomMatrix works in, which can differ
	 * from the view size.
	 */
	protected  int canvasW = 0;							// the size of canvas
	protected  int canvasH = 0;	
	
	protected Bitmap mCanvasBitmap = null;
	
	private boolean mPinchMode = true;				// Pinch to zoom mode
	private boolean mTouchMode = true;				// Enable Touch Action
	protected boolean isEnableRemoteControl = true;	// Enable remote control
	
	// Drawing information
	public static final int DRAW_STATUS_WAIT = 0;
	public static final int DRAW_STATUS_DRAWING = 1;
	public static final int DRAW_STATUS_CLOSED = 2;
	
	/**
	 * WAIT while doDraw blocks for a frame, DRAWING during the draw, and CLOSED after each doDraw
	 * call or a render thread close.
	 */
	private int mDrawingStatus = DRAW_STATUS_WAIT;
	
	protected boolean mDebug = false;				// Debug mode
	
	private TextureRenderThread mRenderThread;		// Rendering thread

	final int FILE_QUEUE_SIZE = 2;
	
	int pointerCount = 1;							//Multi-Touch Count
	float preWheelY = 0;
	
	/**
	 * Capacity 2; put blocks while it is full.
	 */
	private BlockingQueue<BitmapHolder> mBitmapQueue = new ArrayBlockingQueue<BitmapHolder>(FILE_QUEUE_SIZE);
	boolean mIsDrawOK = false;
	
	private OnDrawBitmapListener mOnDrawBitmapListener = null;
	
	/**
	 * Holder being drawn, kept across doDraw calls so a redraw without a new frame reuses it.
	 */
	BitmapHolder mHolder = null;
	Rect mSrcRect = new Rect();
	/**
	 * Separate from matrixValue so doDraw does not overwrite the buffer the touch handlers read.
	 */
	float[] doDrawTempMatrix = new float[9];
	Rect desRect = null;
	Rect srcOriginalRect = null;
	
	@Override
	public void putBitmapQueue(BitmapHolder holder){
		// Emptying the queue first makes the new holder the next one doDraw takes.
		mBitmapQueue.removeAll(mBitmapQueue);
		try {
			// If this put is interrupted, the trace is printed and this frame is not queued.
			mBitmapQueue.put(holder);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyBitmapQueue(){
		// Interrupting a thread blocked in take ends the wait, and doDraw's catch then redraws the
		// last bitmap with the current matrix; with no thread this does nothing.
		if(mRenderThread != null){
			mRenderThread.interrupt();
		}
	}
	
	public void setCanvasBitmap(Bitmap bm){
		mCanvasBitmap = bm;
	}
	
	public void setDebug(boolean debug){
		mDebug = debug;
	}

	public void setOnDrawBitampListener(OnDrawBitmapListener listener){
		mOnDrawBitmapListener  = listener;
	}

	/**
	 * Disable touch Event to prevent touch action.
	 */
	public void disableTouch() {
		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
		setLongClickable(false);

		// With this false, onTouchEvent skips the detectors and passes events straight to the
		// superclass.
		mTouchMode = false;
	}

	/**
	 * Enable touch Event to allow touch action.
	 */
	public void enableTouch() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(true);

		mTouchMode = true;
	}

	/**
	 * Disable remote touch Event
	 */
	public void disableRemoteControl() {
		isEnableRemoteControl = false;
	}

	/**
	 * Enable remote touch Event
	 */
	public void enableRemoteControl() {
		isEnableRemoteControl = true;
	}
	
	public void disablePinchMode(){
		mPinchMode = false;
	}
	
	public void enablePinchMode(){
		mPinchMode = true;
		
	}
	
	/**
	 * Get current Pinch to zoom matrix.
	 * @return the zoom matrix
	 */
	public Matrix getCurrentZoomMatrix(){
		return zoomMatrix;
	}
	
	public void resetZoomMatrixTranslate(){
		// setTranslate replaces the whole matrix, so this also resets the scale to 1.
		zoomMatrix.setTranslate(0, 0);
	}

	/** Draws the current frame onto the canvas. **/
	public void doDraw(Canvas canvas) {
		
		try {
		
			if(mDebug){
				Log.i(Define.szLog, "PinchTextureView::doDraw() mCanvasBitmap = " + mCanvasBitmap+" queue size = " +mBitmapQueue.size() + " " + this);
			}
			// The visible source area is derived from the zoom: scale divides the canvas size and
			// the translation gives the offset.
			zoomMatrix.getValues(doDrawTempMatrix);			
			canvas.setMatrix(canvasMatrix);												// modify the project size.
			
			// For example canvasW 1920 at scale 2 shows 960 source pixels across.
			float rectWidth = canvasW/doDrawTempMatrix[Matrix.MSCALE_X];
			float rectHeight = canvasH/doDrawTempMatrix[Matrix.MSCALE_Y];
																							// visible source area of the zoomed bitmap
			mSrcRect.top = (int)(Math.abs(doDrawTempMatrix[Matrix.MTRANS_Y]) / doDrawTempMatrix[Matrix.MSCALE_X]);
			// With translation -960 and scale 2 the left edge is 480, so the right edge is 480 +
			// 960 = 1440.
			mSrcRect.left = (int)(Math.abs(doDrawTempMatrix[Matrix.MTRANS_X]) / doDrawTempMatrix[Matrix.MSCALE_Y]);
			
			mSrcRect.right = (int)(mSrcRect.left+rectWidth);
			mSrcRect.bottom = (int)(mSrcRect.top + rectHeight);
			
			// A new holder is awaited when nothing has been drawn yet or a frame is queued;
			// otherwise the current bitmap is drawn again without blocking.
			if(mCanvasBitmap == null || (mBitmapQueue.size() > 0)){

				mDrawingStatus = DRAW_STATUS_WAIT;
				if(mDebug){
					Log.i(Define.szLog, "Do draw() 0");
				}
				// Release the previous holder once the next bitmap is taken.
				BitmapHolder previous = mHolder;
				
				// Blocks until a holder is queued; an interrupt lands in the InterruptedException
				// catch.
				mHolder = mBitmapQueue.take();
				
				mHolder.setAvailable(false);
				if(previous != null){
					// The holder being drawn stays unavailable, and it is marked available again
					// only when a newer one replaces it; an interrupted take keeps drawing it.
					previous.setAvailable(true);
				}
				
				if(mDebug){
					Log.i(Define.szLog, "Do draw() 00");
				}
			}
			
			
			
			long drawBitmapStart = System.currentTimeMillis();
			mDrawingStatus = DRAW_STATUS_DRAWING;
			
	
			// mHolder is null only before any frame was taken, in which case a bitmap given
			// through setCanvasBitmap is drawn.
			if(mHolder != null){
				
				if(mDebug){
					Log.i(Define.szLog, "Do draw() 1");
				}
				
				mCanvasBitmap = mHolder.getBitmap();
				onDrawBitmap(canvas, mCanvasBitmap, zoomMatrix,mPaint, mSrcRect,mode);
				
			}else{
				onDrawBitmap(canvas, mCanvasBitmap, zoomMatrix,mPaint, mSrcRect,mode);
			}
			
			if(mDebug){
				Log.i(Define.szLog, "PinchTextureView::DrawBitmap size = " + mCanvasBitmap.getWidth() + "*" + mCanvasBitmap.getHeight() +" Time = " + (System.currentTimeMillis()- drawBitmapStart));
			}
			
		
		}catch(InterruptedException e){
			Log.w(Define.szLog, "PinchTextureView::doDraw InterruptedException ");
			// Redraws the bitmap already shown, so a pan or zoom that interrupted the wait shows
			// up without a new frame.
			mDrawingStatus = DRAW_STATUS_DRAWING;
			onDrawBitmap(canvas, mCanvasBitmap, zoomMatrix,mPaint, mSrcRect,mode);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Runs after every call, including after an exception, so status reads CLOSED between
			// draws.
			mDrawingStatus = DRAW_STATUS_CLOSED;
		}
		
		
		
		

	}

	/**
	 * Moving image on the Canvas
	 * 
	 * @param canvas
	 *            Canvas instance
	 * @param bm
	 *            Bitmap image
	 * @param matrix
	 *            Zoom in/out + moving matrix
	 * @param paint
	 *            Paint used to draw
	 * @param srcRect
	 *            Visible source area of the bitmap
	 * @param mode
	 *            Current touch mode
	 */
	private boolean onDrawBitmap(Canvas canvas, Bitmap bm, Matrix matrix,Paint paint, Rect srcRect, int mode) {
		boolean ret = false;

		if (mDebug) {
			Log.d(Define.szLog, "MOPReceiver::onDrawBitmap start");
		}

		// Destination is sized once from the first non-null mCanvasBitmap and kept for later
		// frames.
		if(desRect == null && mCanvasBitmap != null){
			desRect =  new Rect(0, 0, mCanvasBitmap.getWidth(), mCanvasBitmap.getHeight());
		}
		
		// Returns false without taking the lock when the bitmap is null or recycled; true means
		// the draw was attempted under the lock.
		if ((bm == null) || (bm != null && bm.isRecycled())) {
			Log.w(Define.szLog, "MOPReceiver::onDrawBitmap bm is invalid.");
			return ret;
		}

		// The shared MOPReceiver lock is held across the draw and released in finally even if
		// drawing throws.
		MOPReceiver.sDrawBitmapLock.lock();
		ret = true;
		try {

			matrix.getValues(matrixValue);								//   return width , skew_y , transX ,skew_x ,height,transY, pers0, pers1 ,pers2
			float scale = matrixValue[Matrix.MSCALE_X];					// Scale

			if(bm != null){
				// Cropping to srcRect is used only when zoomed in and no drag or pinch is in
				// progress; otherwise the whole bitmap is drawn through the matrix.
				if(srcRect != null && scale > 1.0f && mode != DRAG && mode != ZOOM){
					if(mDebug){
						Log.d(Define.szLog, "MOPReceiver::onDrawBitmap 0");
					}
					canvas.drawBitmap(bm, srcRect, desRect, paint);
				}else{
					if(mDebug){
						Log.d(Define.szLog, "MOPReceiver::onDrawBitmap 1");
					}
					canvas.drawBitmap(bm, matrix, paint);
				}
			}else{
				if(mDebug){
					Log.w(Define.szLog, "MOPReceiver::onDrawBitmap bm is null");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(Define.szLog, "Receiver::onDrawBitmap " + e);

		}finally{
			MOPReceiver.sDrawBitmapLock.unlock();
		}

		return ret;
	}

	public PinchTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);


		// The view is not laid out yet during construction, so these are 0 until setCanvasSize
		// sets the real canvas size.
		canvasW = getWidth();
		canvasH = getHeight();
		
		// Surface lifecycle callbacks come back to this view, which sets the ready flag and closes
		// the render thread on destroy.
		setSurfaceTextureListener(this);
		
	}

	// for Pinch
	private GestureDetector gestureScanner = new GestureDetector(this);
	/**
	 * Field initializers run after super(context, attrs), so getContext() already returns the
	 * context here.
	 */
	private ScaleGestureDetector scaleGestureScanner = new ScaleGestureDetector(
			getContext(), this);

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		boolean ret;
		if (mTouchMode == false) {
			ret = super.onTouchEvent(event);
		}else{
				// Refreshing matrixValue and the overflow before the detectors run lets onDown and
				// onScroll see the current translation and limits.
				zoomMatrix.getValues(matrixValue);					
				scale =  matrixValue[Matrix.MSCALE_X];
				scaleW =  canvasW *matrixValue[Matrix.MSCALE_X];
				scaleH = canvasH *matrixValue[Matrix.MSCALE_Y];
				newX = scaleW - canvasW; 
				newY =  scaleH - canvasH; 
				
				// pointerCount is stored before dispatch because onScale checks it for the
				// three-finger case.
				pointerCount = event.getPointerCount();		
				gestureScanner.onTouchEvent(event);
				scaleGestureScanner.onTouchEvent(event);

				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_MOVE: {
					break;
				}
				
				case MotionEvent.ACTION_DOWN: {
				}

					break;
				case MotionEvent.ACTION_POINTER_DOWN: {
					
					// A second finger during a DRAG gesture switches to WHEEL and resets the wheel
					// baseline; a third keeps DRAG.
					if(pointerCount ==2 && mGestureMode ==DRAG) {
						mode = WHEEL;
						preWheelY =0;
					}
					else if (pointerCount ==3 && mGestureMode ==DRAG) {
						mode = DRAG;
					}
					
				}
					break;

				case MotionEvent.ACTION_POINTER_UP: {
					mode = NONE;
				}
					break;

				case MotionEvent.ACTION_UP: {
					mode = NONE;
					// On release, a zoom below 1 resets to scale 1 at initPosX/initPosY.
					if(scale < 1){
						matrixValue[Matrix.MTRANS_X] = initPosX;
						matrixValue[Matrix.MTRANS_Y] = initPosY;
						matrixValue[Matrix.MSCALE_X] = 1.0f;
						matrixValue[Matrix.MSCALE_Y] = 1.0f;
	
						zoomMatrix.setValues(matrixValue);
					}else{
						// Each branch pulls an out-of-range translation to the nearest edge; for
						// example (50, -300) with newY 500 becomes (0, -300), while an in-range
						// pair matches no branch and is left as is.
						if(matrixValue[Matrix.MTRANS_X] > 0  && matrixValue[Matrix.MTRANS_Y] > 0) {
							moveX = 0;
							moveY = 0;
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;	
						}
						
						else if(matrixValue[Matrix.MTRANS_X] < -newX  && matrixValue[Matrix.MTRANS_Y] < -newY) {
							moveX = -newX;
							moveY = -newY;
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;
						}
						else if(matrixValue[Matrix.MTRANS_X] > 0  && matrixValue[Matrix.MTRANS_Y] < 0 && matrixValue[Matrix.MTRANS_Y] > -newY){
							moveX = 0;
							moveY = matrixValue[Matrix.MTRANS_Y];
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;	
						}
						else if (matrixValue[Matrix.MTRANS_X] < 0  && matrixValue[Matrix.MTRANS_X] > -newX && matrixValue[Matrix.MTRANS_Y] > 0 ){
							moveX = matrixValue[Matrix.MTRANS_X];
							moveY = 0;
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;
						}
						else if (matrixValue[Matrix.MTRANS_X] < -newX  && matrixValue[Matrix.MTRANS_Y] < 0 && matrixValue[Matrix.MTRANS_Y] > -newY  ){
							moveX = -newX;
							moveY = matrixValue[Matrix.MTRANS_Y];
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;
						}
						else if (matrixValue[Matrix.MTRANS_X] < -newX && matrixValue[Matrix.MTRANS_Y] > 0 ){
							moveX = -newX;
							moveY = 0;
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;
						}
						else if ((matrixValue[Matrix.MTRANS_X] < 0 && matrixValue[Matrix.MTRANS_X] > -newX && matrixValue[Matrix.MTRANS_Y] < -newY) ){
							moveX = matrixValue[Matrix.MTRANS_X];
							moveY = -newY;
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;
						}
						else if(matrixValue[Matrix.MTRANS_X] > 0 && matrixValue[Matrix.MTRANS_Y] < -newY){
							moveX = 0;
							moveY = -newY;
							matrixValue[Matrix.MTRANS_X] = moveX;
							matrixValue[Matrix.MTRANS_Y] = moveY;
						}

						zoomMatrix.setValues(matrixValue);
					}
	
			
				}
					break;
				}
				// The return value comes from the superclass, not from the detectors.
				ret = super.onTouchEvent(event);
		}
		return ret;

	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (mDebug) {
			Log.d(Define.szLog, "PinchTextureView::onDoubleTap mode = " + mode);
		}
		return false;

	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		// Snapshot for the gesture: onScroll restores savedMatrix and measures movement from
		// start, so each scroll applies the total drag rather than accumulating steps.
		savedMatrix.set(zoomMatrix);
		downX =  matrixValue[Matrix.MTRANS_X];			
		downY =  matrixValue[Matrix.MTRANS_Y];			
		start.set(e.getX(), e.getY());
		preScale =scale;
		// A drag only starts when already zoomed in.
		if(mGestureMode ==NONE && scale > 1.0f) {
			mode = DRAG;	
		}	

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// Drag speed grows with zoom: scale 2.5 gives 2.5/5*3 = 1.5, so a 100-pixel finger move
		// pans 150.
		float maxRateXY = (scale/MAX_ZOOM) * 3;
		deltaX =  (e2.getX() - e1.getX())*maxRateXY ;
		deltaY =  (e2.getY() - e1.getY())*maxRateXY ;
	
		if(mode ==DRAG ) {	
			// Restoring the down-time matrix before translating makes deltaX/deltaY absolute
			// offsets from the touch down.
			zoomMatrix.set(savedMatrix);	
			
			if(scaleW != getWidth() && scaleH != getHeight()) {
				// Clamp so the final translation stays in [-newY, 0]: with newY 500, downY -400
				// and deltaY -200 the sum is -600, so deltaY becomes -100 and the translation
				// lands on -500.
				if( (downY + deltaY) <= -newY) {
					if(deltaY < 0)
						deltaY = -newY -downY;
				}
				else if((downY + deltaY) >= 0) {
					if(deltaY > 0)
						deltaY = 0- downY;
				}

				if((downX + deltaX) <= -newX) {
					if(deltaX < 0)
						deltaX = -newX - downX;
				}
				else if((downX + deltaX) >= 0) {
					if(deltaX > 0)
						deltaX = 0 -downX;
				}
				zoomMatrix.postTranslate(deltaX, deltaY);  
				// Wakes the render thread so the pan is redrawn before the next frame arrives.
				notifyBitmapQueue();
			}
		}		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Both spacing and midPoint read pointer index 1 or two events, so callers need an event with
	 * at least two pointers.
	 */
	private float spacing(MotionEvent event) {		//ZoomEvent Space
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float spacing(MotionEvent event1, MotionEvent event2) {		//MovingEvent Space
		float x = event1.getX(0) - event2.getX(0);
		float y = event1.getY(0) - event2.getY(0);
		float space = (float) Math.sqrt(x * x + y * y);
		return space;
	}

	// Zoom Event
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}


	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Pinch is handled only when enabled, and not while three or more fingers are down in DRAG
		// gesture mode.
		if(mPinchMode&&(!(mGestureMode ==DRAG && pointerCount > 2))){
			// Span threshold is 5 pixels, or a sixth of the view width in DRAG gesture mode, so
			// small finger spreads are ignored.
			float scaleDistance = 5;
			if(mGestureMode ==DRAG) {
				scaleDistance = getWidth()/6;
			}
			
			if (detector.getCurrentSpan() > scaleDistance) {
				
				mode = ZOOM;
				
				// getScaleFactor is the ratio since the previous scale event, so postScale
				// multiplies the zoom step by step.
				scale = detector.getScaleFactor();
				float FocusX = detector.getFocusX();
				float FocusY = detector.getFocusY();
	
				
				
				// At or above MAX_ZOOM a further spread pins both scales to 5, using matrixValue
				// from the last refill; at or below MIN_ZOOM a further pinch resets the matrix to
				// scale 1 with no translation.
				if (matrixValue[Matrix.MSCALE_X] >= MAX_ZOOM && scale > 1) {						
					matrixValue[Matrix.MSCALE_X] = MAX_ZOOM;
					matrixValue[Matrix.MSCALE_Y] = MAX_ZOOM;
					zoomMatrix.setValues(matrixValue);	
				}else if(matrixValue[Matrix.MSCALE_X] <= MIN_ZOOM && scale < 1){
					zoomMatrix.setTranslate(0, 0);
				}else{
					// The focus is mapped from view to canvas coordinates because zoomMatrix works
					// in canvas pixels: focus 540 in a 1080 view becomes 0.5 * 1920 = 960 on a
					// 1920 canvas.
					float tempX = FocusX / getWidth();		// current focus user set X	
					float tempY = FocusY / getHeight();		// current focus user set Y
					FocusX = tempX*canvasW;
					FocusY = tempY*canvasH;
					if(mDebug){
						Log.d(Define.szLog, "PinchTextureView::FocusX = " + FocusX + " FocusY = " + FocusY);
					}
					zoomMatrix.postScale(scale, scale, FocusX,FocusY);		
				}
			}
			// Redraw is requested even when the span was below the threshold.
			notifyBitmapQueue();
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {

		// Returning false makes the scale detector skip this gesture, so disablePinchMode stops
		// pinching at its start.
		return mPinchMode;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	public void displayServiceStandbyScreen(Canvas canvas) {

	}

	@Override
	public void clearBitmapQueue() {
		// Each dropped holder is marked available again, as doDraw does for a replaced one.
		while(!mBitmapQueue.isEmpty()){
			
			if(mDebug){
				Log.i(Define.szLog, "clearBitmapQueue mBitmapQueue size = " + mBitmapQueue.size()); 
			}
			
			BitmapHolder holder = mBitmapQueue.poll();
			if(holder != null){
				holder.setAvailable(true);
			}
		}
	}

	/**
	 * Provide Setting Interface for MOP Status
	 * 
	 * @param mop_status
	 */
	@Override
	public void setMOPStatus(int mop_status) {
		
	}
	
	/**
	 * Provide Getting Interface for MOP Status
	 * 
	 * @return always 0
	 */
	@Override
	public int getMOPStatus() {
		return 0;
	}

	/**
	 * @param switchRate
	 * @param fMoveXRate
	 * @param fMoveYRate
	 */
	@Override
	public void moveBitmap(float switchRate, float fMoveXRate, float fMoveYRate) {
		
		if(mDebug){
			Log.w(Define.szLog, "moveBitmap " + " switchRate = " +switchRate + " positionX = " +fMoveXRate + " positionY = " +fMoveYRate);
		}
		
		// NaN rates leave the matrix untouched; otherwise scale becomes switchRate and the
		// translation is the rate times the view size, so -0.5 on a 1080-wide view gives -540.
		if (!Float.isNaN(fMoveXRate) && !Float.isNaN(fMoveYRate)) {
			// A local array keeps this from disturbing the shared matrixValue buffer.
			float[] matrixValue = new float[9];
			getZoomingMatrix().getValues(matrixValue);
			matrixValue[Matrix.MTRANS_X] = getWidth()* fMoveXRate;
			matrixValue[Matrix.MTRANS_Y] = getHeight() * fMoveYRate;
			matrixValue[Matrix.MSCALE_X] = switchRate;
			matrixValue[Matrix.MSCALE_Y] = switchRate;
			getZoomingMatrix().setValues(matrixValue);
		}
		
	}
	
	@Override
	public Bitmap getBitmap() {
		// Returns the bitmap field rather than the texture contents that TextureView.getBitmap
		// would give.
		return bitmap ;
	}
	
	/**
	 * Get current image scaling value
	 * 
	 * @return scale current scaling value
	 */
	public float getCurrentScale() {
		
		// These getters refill the shared matrixValue as a side effect, which the touch handlers
		// read later.
		zoomMatrix.getValues(matrixValue);
		if(mDebug){
			Log.d(Define.szLog, "MOPPanel::getCurrentScale() return " + matrixValue[Matrix.MSCALE_X]);
		}
		
		return matrixValue[Matrix.MSCALE_X];
	}
	
	/**
	 * Get current image X location
	 * 
	 * @return matrixValue[Matrix.MTRANS_X] current moving X 
	 */
	public float getcurrentX(){
		zoomMatrix.getValues(matrixValue);
		return matrixValue[Matrix.MTRANS_X];
	}
	
	/**
	 * Get current image Y location
	 * 
	 * @return matrixValue[Matrix.MTRANS_Y] current moving Y 
	 */
	public float getcurrentY(){
		zoomMatrix.getValues(matrixValue);
		return matrixValue[Matrix.MTRANS_Y];
	}
	
	public Matrix getZoomingMatrix(){
		return zoomMatrix;
	}
	
	
	public boolean isrReadyToDraw(){
		return mIsDrawOK;
	}

	
	public void setCanvasSize(int width , int height){
		
		// A zero size is only logged; the values below are still applied.
		if(width*height == 0){
			Log.e(Define.szLog, "PinchTextureView::setCanvasSize Width or Height Error !!!!!");
		}
		
		if(mDebug){
			Log.i(Define.szLog, "PinchTextureView::setCanvasSize width = " + width  + " height = " + height+ " displaywidth = " + getWidth()  + " displayHeight = " + getHeight());
		}
		canvasW = width;
		canvasH = height;
		
        // Scale from canvas to view: a 1920-wide canvas in a 1080-wide view gives sx 0.5625.
        float sx = ((float) getWidth()) / width;
        float sy = ((float) getHeight()) / height;  
		canvasMatrix.setTranslate(0, 0);  
		canvasMatrix.setScale(sx, sy); 
		
		// Redraws so the new canvas mapping appears without waiting for a frame.
		notifyBitmapQueue();
	}

	
	public int getDrawingStatus(){
		return mDrawingStatus;
	}
	
	public synchronized void closeRenderThread() {
		if(mDebug){
			Log.i(Define.szLog, "PinchTextureView::closeRenderThread START " + this);
		}
		
		
		if(mRenderThread != null){
			// Stop flag and queue clear come before the join so the thread finds nothing queued
			// and is told to stop.
			mRenderThread.setRunning(false);
			clearBitmapQueue();
			
			boolean retry = true;
			while(retry){
				// Interrupting on each attempt wakes a thread blocked in take so it can see the
				// stop flag.
				notifyBitmapQueue();
				try {
					if(mDebug){
						Log.i(Define.szLog, "PinchTextureView closeRenderThread name = " + mRenderThread.getName());
					}
					
					// Waits at most two seconds; the loop repeats only if the calling thread is
					// interrupted during the join.
					mRenderThread.join(1000*2);
					retry = false;
				} catch (InterruptedException e) {

				}finally{
					mDrawingStatus = DRAW_STATUS_CLOSED;
				}
			}
				
			
				
			if(mDebug){
				Log.d(Define.szLog, "MOPPanel::closeRenderThread END " + this);
			}
		}else{
			if(mDebug){
				Log.w(Define.szLog, "PinchTextureView::closeRenderThread there are no render thread need to close");
			}
		}
		// Cleared even when the join timed out, so the next start builds a new thread object.
		mRenderThread = null;
	}
	
	synchronized public void startRenderThread(String name) {
		
		if(mDebug){
			Log.w(Define.szLog, "PinchTextureView::startRenderThread START " + this);
		}
		try{
			
			// An existing thread object is reused; starting a Thread a second time throws, which
			// the catch below logs.
			if(mRenderThread == null){
			  mRenderThread = new TextureRenderThread(this);
			  mRenderThread.setName(name);
			}
			clearBitmapQueue();
			mRenderThread.setRunning(true);
			mRenderThread.start();
			
			if(mDebug){
				Log.w(Define.szLog, "PinchTextureView::startRenderThread END " + this);
			}
			
		}catch(Exception e){
			Log.w(Define.szLog, "PinchTextureView::startRenderThread " + e);
		}
	}
	
	/**
	 * Runs on the looper of the thread that created the view, so posting messages closes or opens
	 * the render thread on that thread rather than the caller's.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what ==  WHAT_CLOSE_RENDER_THREAD){

				if(mRenderThread != null){
					mRenderThread.setRunning(false);
					clearBitmapQueue();
					
					boolean retry = true;
					while(retry){
						notifyBitmapQueue();
						try {
							// As in closeRenderThread, the finished thread is dropped after
							// joining, so an open message makes a new one.
							mRenderThread.join(1000);
							retry = false;
						} catch (InterruptedException e) {

						}
					}
					mRenderThread = null;
						
					
						
					if(mDebug){
						Log.d(Define.szLog, "MOPPanel::closeRenderThread END " + PinchTextureView.this);
					}
				}

			}else if(msg.what == WHAT_OPEN_RENDER_THREAD){

				try{
					
					if(mRenderThread == null){
					  mRenderThread = new TextureRenderThread(PinchTextureView.this);
					}
					clearBitmapQueue();
					mRenderThread.setRunning(true);
					mRenderThread.start();
					
					if(mDebug){
						Log.w(Define.szLog, "MOPPanel::startRenderThread END " + PinchTextureView.this);
					}
					
				}catch(Exception e){
					Log.e(Define.szLog, "MOPPanel::startRenderThread " + e);
				}

			}

			super.handleMessage(msg);
		}
	};


	/**
	 * Same signature as the private onDrawBitmap; the listener is stored by
	 * setOnDrawBitampListener.
	 */
	public interface OnDrawBitmapListener{
		public boolean onDrawBitmap(Canvas canvas, Bitmap bm, Matrix matrix,Paint paint, Rect srcRect, int mode);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface,
			int width, int height) {
		if(mDebug){
			Log.i(Define.szLog, "PinchTextureView::onSurfaceTextureAvailable size = " + width + "x" + height);
		}
		// Read through isrReadyToDraw.
		mIsDrawOK = true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
			int width, int height) {
		
		if(mDebug){
			Log.i(Define.szLog, "PinchTextureView::onSurfaceTextureSizeChanged canvasW = "+ canvasW+ " canvasH = " + canvasH + "width = " + width +" height = " + height);
		}
		
		// Recomputes canvasMatrix for the new view size with the canvas size unchanged; skipped
		// while no canvas size has been set.
		if(canvasW*canvasH != 0){
			setCanvasSize(canvasW, canvasH);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		
		if(mDebug){
			Log.i(Define.szLog,"PinchTextureView::onSurfaceTextureDestroyed " + this);
		}
		
		mIsDrawOK = false;
		// The render thread is closed before returning, so no draw targets the destroyed surface,
		// and true lets the view release the surface texture.
		closeRenderThread();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	
	}
}
