/*
 * Forwards input on a GL surface to an RHID.RHIDListener as remote keyboard, mouse, touch and text
 * events. Key presses go to the listener at once. Mouse motion, buttons and wheel from
 * onGenericMotionEvent and onTouchEvent are wrapped in TouchRunnable objects and posted to one
 * Handler, so they reach the listener in posting order. Each TouchRunnable maps its point through
 * sendMouseEvent, which scales view coordinates to 0..65536 via calcuDestinationXY. That method
 * stores its result in the shared desX and desY fields, so each send reads them right after the
 * call. Committed IME text goes through MyInputConnection to the commit-text listener.
 */
package com.telverel.opengl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.telverel.receiverutil.Define;
import com.telverel.receiverutil.IMOPView;
import com.telverel.receiverview.MOPPanel;
import com.telverel.rhid.RHID;

@SuppressLint("Override")
@TargetApi(9)
public class MOPGLSurfaceView extends GLSurfaceView implements IMOPView {
	protected int mode = NONE;
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    public static final int MOUSEMOVE = 3;   //mouse action
    public static final int WHEEL = 4;       //mouse scroller
    private static final int SHOW_PRESS = 1;
    private static final int LONG_PRESS = 2;
    private static final int TAP = 3;
	public static final int DRAW_STATUS_WAIT = 0;
	public static final int DRAW_STATUS_DRAWING = 1;
	public static final int DRAW_STATUS_CLOSED = 2;
	

	
	private MOPPanel.OnCommiteTextListener mOnCommiteTextListener = null;
	private RHID.RHIDListener mRHIDListener = null;
	/**
	 * Created with the view, so it is bound to the constructing thread's Looper; every posted
	 * TouchRunnable and wheel Runnable runs there, one after another, in posting order.
	 */
	Handler mMouseMoveHandler = new Handler();                          //鼠标事件处理器
	
	/**
	 * Private and never reassigned in this class, so both offsets stay 0 when added in
	 * calcuDestinationXY.
	 */
	private float mTopOffset = 0;
	private float mLeftOffset = 0;
	/**
	 * When false, each TouchRunnable sends only a touch end instead of its action.
	 */
	protected boolean isEnableRemoteControl = true;
	/**
	 * Written by calcuDestinationXY and read by the send methods right after each call.
	 */
	protected float desX = 0, desY = 0;
	/**
	 * Button state taken from the first event with a nonzero button, so a later event with no
	 * buttons can tell which button was released.
	 */
	int mOldButtonStatus = 0;
	
	public MOPGLSurfaceView(Context context) {
		super(context);
	}
 
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(Define.mDebugLog){
			Log.d(Define.szLog, keyCode + "MOPGLSurfaceView" + "::onKeyUp");
		}
		
		if(this.mRHIDListener != null) {
			mRHIDListener.onKeyboardUp(keyCode);
		}
		
    	return super.onKeyUp(keyCode, event);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		if(Define.mDebugLog){
			Log.d(Define.szLog, keyCode + "MOPGLSurfaceView" + ":: onKeyDown");
		}
		
		if(this.mRHIDListener != null) {
			mRHIDListener.onKeyboardDown(keyCode);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
    @SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= 14) {
	        int source = event.getSource();
	        int action = event.getAction();
	        int button = event.getButtonState();
	
	        if(Define.mDebugLog){
	    		Log.i(Define.szLog, "MOPGLSurfaceView" + "::onGenericMotionEvent action = " 
	    				+ action + " button = " + button + " source = " 
	    				+ source + " InputDevice.SOURCE_CLASS_POINTER = " + InputDevice.SOURCE_CLASS_POINTER);
	    	}
	        
	        // Only set while 0, so pressing the right button while the left is held keeps
	        // BUTTON_PRIMARY until all buttons are up.
	        if(mOldButtonStatus == 0 && button != 0)
	        	mOldButtonStatus = button;
	
	        // If the input event came from a pointing device
	        if ((source & InputDevice.SOURCE_CLASS_POINTER) != 0) {
	          boolean isMouseEvent = isMouseInputSource(event);
	          
	          if(isMouseEvent) {
	        	  // A button was released
	        	  if(button == 0 && mOldButtonStatus != 0) {
		        	  // On release, a remembered right button becomes a full right click at the
		        	  // release point and a left button ends the press begun by TOUCH_PRESS_HOLD;
		        	  // any other value posts nothing but is still cleared.
		        	  if(mOldButtonStatus == MotionEvent.BUTTON_SECONDARY) {//right key click  
		          			TouchRunnable touchRunnable = new TouchRunnable(new Point((int)event.getX(), (int)event.getY()), TouchRunnable.TOUCH_RIGHT_CLICK);
		          			mMouseMoveHandler.post(touchRunnable); 	
	
		        	  }else if(mOldButtonStatus == MotionEvent.BUTTON_PRIMARY){
		        		  TouchRunnable touchRunnable = new TouchRunnable(new Point((int)event.getX(), (int)event.getY()), TouchRunnable.TOUCH_END);
		        		  mMouseMoveHandler.post(touchRunnable); 
		        	  }
		        	  
		        	  mOldButtonStatus = 0;
	        	  }else {
	        		  // Holding the right button is consumed without sending anything; the click
	        		  // is sent on release.
	        		  if(button == MotionEvent.BUTTON_SECONDARY) {//right key click
	        			  if(Define.mDebugLog) {
	        				  Log.i(Define.szLog, "MOPGLSurfaceView::onGenericMotionEvent BUTTON_SECONDARY " );
	        			  }
	
	        			  return true;
	        		  }else if(button == MotionEvent.BUTTON_PRIMARY) {
	        			  if(Define.mDebugLog) {
	        				  Log.i(Define.szLog, "MOPGLSurfaceView::onGenericMotionEvent BUTTON_PRIMARY");
	        			  }
	
	        			  // Posted for every event while the left button is held, so each one
	        			  // repeats a move plus a left press at the current point.
	        			  TouchRunnable touchRunnable = new TouchRunnable(new Point((int)event.getX(), (int)event.getY()), TouchRunnable.TOUCH_PRESS_HOLD);
	        			  mMouseMoveHandler.post(touchRunnable); 
	        			  
	        			  return true;
	        		  }else if(action == MotionEvent.ACTION_SCROLL) {
	          			 if(Define.mDebugLog){
	          					Log.i(Define.szLog, "MOPGLSurfaceView::onGenericMotionEvent ACTION_SCROLL " + 
	          			        		event.getAxisValue(MotionEvent.AXIS_VSCROLL) );
	        			 }
	        			 
	        			 // The move is posted, so the wheel is posted after it and scrolls at the
	        			 // new pointer position.
	        			 TouchRunnable touchRunnable = new TouchRunnable(new Point((int)event.getX(), (int)event.getY()), TouchRunnable.TOUCH_MOVE);
			        	 mMouseMoveHandler.post(touchRunnable); 
	        			 
	        			 final float wheel = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
	        			 mMouseMoveHandler.post(new Runnable() {
	        			 	public void run() {
	        			 		if(mRHIDListener != null) {
	        			 			mRHIDListener.onMouseWheel(wheel);
	        			 		}
	        			 	}
	        			 });
	        		  }  
	        	 }  
	        }
	      }
        } else {
        	if(Define.mDebugLog) {
        		Log.w(Define.szLog, "MOPGLSurfaceView::onGenericMotionEvent your Android API is less than 14.");
        	}
        }
        
    	// Releases, scrolls, non-mouse pointers and API levels below 14 all end here and are
    	// passed to the superclass after any posting.
    	return super.onGenericMotionEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){

		// The mask strips the pointer index bits, so a secondary-pointer event compares by its
		// action alone.
		int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
	    boolean mouseEvent = isMouseInputSource(event);

		// Mouse-source touch events are always consumed, but only moves are forwarded; down and up
		// are dropped here.
		if(mouseEvent){ 
			if (actionCode == MotionEvent.ACTION_MOVE) {//触摸屏幕移动鼠标
	    		if(Define.mDebugLog){
					Log.i(Define.szLog, "MOPGLSurfaceView::onTouchEvent ACTION_MOVE " );
				}
				
	    		//mouseAction事件包括 轨迹补录，指的是 手指划动太快没有来得及响应，从历史记录把中间的动作补回来
	    		mouseAction(event);
	    	}    	
		}else{
			return super.onTouchEvent(event);	
		}

		return true;
	}
	
	private boolean isMouseInputSource(MotionEvent event) {
		
	    int mouseEvent = InputDevice.SOURCE_MOUSE;
	    // The XOR leaves 0 only when every bit of SOURCE_MOUSE is set in the event source, so a
	    // source sharing only the pointer class bit does not count as a mouse.
	    int eventSource = (event.getSource() & mouseEvent) ^ mouseEvent;
		if(eventSource == 0) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Acts only when RHID.multiTouch is set, and sendMouseEvent only when it is clear, so for a
	 * given flag value at most one of the two reaches the listener.
	 */
	public synchronized void sendTouchEvent(float x, float y, float TouchID, byte type) {
		
		if(RHID.multiTouch && this.mRHIDListener != null) {
			// E.g. x at half the width gives desX 32768, sent as 32768 / 65536 * 32767 = 16383.5,
			// which the cast truncates to 16383.
			calcuDestinationXY(x, y, this.mTopOffset, mLeftOffset);
			
			// The ID and type are narrowed to char, and the coordinates are scaled from 0..65536
			// to the short range 0..32767, for the listener call.
			this.mRHIDListener.onTouchMove((char)TouchID, (short)(desX / 65536.0F * Short.MAX_VALUE), (short)(desY / 65536.0F * Short.MAX_VALUE), (char)type);
		}
	}
	
	/**
	 * Called from TouchRunnable.run with both button flags false; presses and releases go through
	 * separate listener calls.
	 */
	public void sendMouseEvent(float x, float y, boolean leftButtonPress, boolean rightButtonPress){
		
		if(Define.mDebugLog) {
			Log.d(Define.szLog, "MOPGLSurfaceView::sendMouseEvent x = " + x + " y = " + y);
		}
		
		if(!RHID.multiTouch && this.mRHIDListener != null) {
			calcuDestinationXY(x, y, this.mTopOffset, mLeftOffset);
			this.mRHIDListener.onMouseMove(desX, desY, leftButtonPress, rightButtonPress);
		}
	}
	
	/**
	 * Clamps the point into 0..width and 0..height, so a point off the view maps to the nearest
	 * edge, then divides by the view size. E.g. width 1000, x 250 gives 0.25 and desX 16384; x
	 * 1200 is clamped to 1000 and gives 65536.
	 */
	private void calcuDestinationXY(float x, float y, float topOffset, float leftOffset) {
		if (x < 0) {
			x = 0;
		}
		
		if (y < 0) {
			y = 0;
		}

		if (x >= this.getWidth()) {
			x = this.getWidth();
		}
		if (y >= this.getHeight()) {
			y = this.getHeight();
		}

		float desPointX = 0, desPointY = 0;

		desPointX = (x + leftOffset) / this.getWidth();
		desPointY = (y + topOffset) / this.getHeight();

		// Scale to the 0..65536 coordinate range of the receiver
		desX = desPointX * 65536.0F;
		desY = desPointY * 65536.0F;

		if (Define.mDebugLog) {
			Log.i(Define.szLog, "MOPPanel::calcuDestinationXY desX = " + desX
					+ " desY = " + desY + " topOffset = " + topOffset
					+ " topOffset = " + topOffset);
		}
	}
	
	/**
	 * Posts the historical samples of pointer 0, oldest first, then its current position, as
	 * moves.
	 */
	private void mouseAction(MotionEvent event) {
        Point point;
        //得到直接响应事件的轨迹集合
        int historySize = event.getHistorySize(); 
        // With no history, only the current position below is posted.
        if(historySize > 0) {
        	//循环处理轨迹集合
        	for(int h = 0 ; h < historySize ; h ++) {
        		//得到第一个触点当前集合索引的坐标
        		point = new Point( (int)event.getHistoricalX(0, h), (int)event.getHistoricalY(0, h) );
        		TouchRunnable touchRunnable = new TouchRunnable(point, TouchRunnable.TOUCH_MOVE);
        		mMouseMoveHandler.post(touchRunnable); 
        	}
	  	} 
        // Posted last, so the listener ends at the event's current position.
        mMouseMoveHandler.post(new TouchRunnable(new Point((int)event.getX(0), (int)event.getY(0)), TouchRunnable.TOUCH_MOVE));
	}
	
	/**
	 * These interface setters store nothing and the getters below return 0; only the commit-text
	 * and RHID listener setters keep state.
	 */
	@Override
	public void setDebug(final boolean flag) {

	}
	@Override
	public void setInputType(final int type) {

	}
	@Override
	public void setCurrentOSType(final int type) {

	}
	@Override
	public void setGestureMode(final int mode) {

	}
	@Override
	public void setOnCommiteTextListener(final MOPPanel.OnCommiteTextListener listener) {
		mOnCommiteTextListener = listener;
	}
	@Override
	public void setCanvasSize(int _width, int _height) {

	}
	@Override
	public int getCanvasWidth() {
		return 0;
	}
	@Override
	public int getCanvasHeight() {
		return 0;
	}
	@Override
	public int getInputType() {
		return 0;
	}

	@Override
	public void setRHIDListener(RHID.RHIDListener l) {
		mRHIDListener = l;
	}
	
	@Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if(Define.mDebugLog){
        	Log.i(Define.szLog, "MOPGLSurfaceView::onCreateInputConnection return this");
        }
        // Flags are ORed in so bits already set by the caller are kept; the no-extract flag keeps
        // the IME from opening its full-screen editor.
        outAttrs.inputType |= EditorInfo.TYPE_CLASS_TEXT;
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        outAttrs.actionLabel = null;
        // This is the text that appears in the text insertion rect.
        outAttrs.hintText = "Insert the test text";
        outAttrs.initialCapsMode = 0;
        
        // These bound the text that is already inserted.
        outAttrs.initialSelStart = -1;
        outAttrs.initialSelEnd = -1;
        outAttrs.label = "Test text";
        // Builds a new full-editor connection targeting this view on every call.
        return new MyInputConnection(this, true);
    }
    

    
    class MyInputConnection extends BaseInputConnection {
        String inputString = "";
        SpannableStringBuilder mEditable = null;
        
        public MyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
    			if(Define.mDebugLog){
					Log.i(Define.szLog, "MOPPanelImpl::commitText text = " + text);
				}
    			// Returns the listener's result; with no listener the text is reported as accepted
    			// and dropped.
    			return mOnCommiteTextListener != null ? mOnCommiteTextListener.commitText(text, newCursorPosition) : true;
        }
        
        @Override
        public Editable getEditable() {
           // Created once per connection and reused, so the IME sees a single buffer for the
           // connection's lifetime.
           if (mEditable == null) {
               mEditable = (SpannableStringBuilder) Editable.Factory.getInstance().newEditable("Placeholder");
           }
           return mEditable;
        }
     } //end class MyInputConnection

	/*
	   * 鼠标事件的处理runnable
	   * */
	public class TouchRunnable implements Runnable{

		/*鼠标事件类型*/   
		public static final int TOUCH_MOVE = 0;
		public static final int TOUCH_ONE_CLICK = 1;
		public static final int TOUCH_DOUBLE_CLICK = 2;
		public static final int TOUCH_RIGHT_CLICK = 3;
		public static final int TOUCH_END = 4;
		public static final int TOUCH_PRESS_HOLD = 5;

		//点
		private Point mPoint = null;
		//事件类型
		int mAction = 0;

		public TouchRunnable(Point point,int action){
			this.mPoint = point;
			this.mAction = action;
		}
		@Override
        public void run() {
			
			if(Define.mDebugLog) {
				Log.i(Define.szLog, "MOPPanel::TouchRunnable action = " + mAction);
			}
			
			// A null point or disabled remote control falls to the else branch, which sends only a
			// touch end.
			if(mPoint != null && isEnableRemoteControl) {
				
				// Every action except TOUCH_END first moves the pointer to the point, so the
				// presses that follow happen at that position.
				if(mAction == TouchRunnable.TOUCH_MOVE) {
					sendMouseEvent(mPoint.x, mPoint.y, false, false);	
					
				} else if (mAction == TouchRunnable.TOUCH_PRESS_HOLD) {
					sendMouseEvent(mPoint.x, mPoint.y, false, false);
					if(mRHIDListener != null) {
						mRHIDListener.onLeftButtonPress();
					}
					
	            } else if (mAction == TouchRunnable.TOUCH_ONE_CLICK) {
					sendMouseEvent(mPoint.x, mPoint.y, false, false);
	            	if(mRHIDListener != null) {
						mRHIDListener.onLeftButtonPress();
						mRHIDListener.onTouchEnd();
	            	}
					
	            } else if (mAction == TouchRunnable.TOUCH_DOUBLE_CLICK) {
					// Two press-and-end pairs are sent back to back, with no delay between them.
					sendMouseEvent(mPoint.x, mPoint.y, false, false);
					if(mRHIDListener != null) {
						mRHIDListener.onLeftButtonPress();
						mRHIDListener.onTouchEnd();
						
						mRHIDListener.onLeftButtonPress();
						mRHIDListener.onTouchEnd();
					}
	            	

	            } else if (mAction == TouchRunnable.TOUCH_RIGHT_CLICK) {
					sendMouseEvent(mPoint.x, mPoint.y, false, false);
					if(mRHIDListener != null) {
						mRHIDListener.onRightButtonPress();
						mRHIDListener.onTouchEnd();
					}
					
	            } else if (mAction == TouchRunnable.TOUCH_END) {
	            	// TOUCH_END sends no move, so the release happens wherever the last move left
	            	// the pointer.
	            	if(mRHIDListener != null) {
						mRHIDListener.onTouchEnd();
	            	}
				} 
				
			} else {
            	if(mRHIDListener != null) {
					mRHIDListener.onTouchEnd();
            	}
			}
        }
    }

}
