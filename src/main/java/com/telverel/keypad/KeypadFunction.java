package com.telverel.keypad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telverel.receiver.R;

/**
 * Holds the function bar and the sub-function bar. Shift, Ctrl, Alt and Win each keep a hold flag,
 * mirrored into the button's selected state.
 */
public class KeypadFunction implements OnClickListener{
    String TAG = "KeypadHotKey";

    public static final int WHAT_HIDE_FUNCTION = 1;
    public static final int WHAT_SHOW_FUNCTION = 2;
    public static final int WHAT_HIDE_SUBFUNCTION = 3;
    public static final int WHAT_SHOW_SUBFUNCTION =4;
    
    ImageButton mDisconnect = null;
    ImageButton mExtend = null;
    ImageButton mShowSubFunctionbar = null;
    ImageButton mShowKeyPad = null;
    ImageButton mShowSoftKeyboard = null;
    ImageButton mShowStartGuide = null;
    ImageButton mHideAllFunction = null;
    ImageButton mCAD = null;
    ImageButton mShift = null;
    ImageButton mCtrl = null;
    ImageButton mAlt = null;
    ImageButton mWin = null;
    
    Context mContext = null;
    View mView = null;

    OnClickListener mOnClickListener = null;

    LinearLayout mFunctionLayout = null;
    LinearLayout mSubFunctionLayout = null;
    Animation mAnimationOpen = null;
    Animation mAnimationClose = null;

    private boolean mHoldWinKey = false;
    private boolean mHoldShiftKey = false;
    private boolean mHoldCtrlKey = false;
    private boolean mHoldAltKey = false;

    public KeypadFunction(Context context, View view){
	mContext = context;
	mView = view;

	// The given view must contain every id looked up here. A missing one is left null, and the
	// matching setOnClickListener call below throws.
	mFunctionLayout = (LinearLayout)mView.findViewById(R.id.tool_bar_1);
	mSubFunctionLayout = (LinearLayout)mView.findViewById(R.id.tool_bar_2);
	
	mDisconnect = (ImageButton) mView.findViewById(R.id.function_disconnect);
	mExtend = (ImageButton) mView.findViewById(R.id.function_extend);
	mShowSubFunctionbar = (ImageButton) mView.findViewById(R.id.function_combo);
	mShowKeyPad = (ImageButton) mView.findViewById(R.id.function_show_function_laytou);
	mShowSoftKeyboard = (ImageButton) mView.findViewById(R.id.function_show_keyboard);
	mShowStartGuide = (ImageButton) mView.findViewById(R.id.function_show_start_guide);
	mHideAllFunction = (ImageButton) mView.findViewById(R.id.function_keyboard_hide);

	mDisconnect.setOnClickListener(this);
	mExtend.setOnClickListener(this);
	mShowSubFunctionbar.setOnClickListener(this);
	mShowKeyPad.setOnClickListener(this);
	mShowSoftKeyboard.setOnClickListener(this);
	mShowStartGuide.setOnClickListener(this);
	mHideAllFunction.setOnClickListener(this);

	mCAD = (ImageButton) mView.findViewById(R.id.function_cad);
	mShift = (ImageButton) mView.findViewById(R.id.function_shift);
	mCtrl = (ImageButton) mView.findViewById(R.id.function_ctrl);
	mAlt = (ImageButton) mView.findViewById(R.id.function_alt);
	mWin = (ImageButton) mView.findViewById(R.id.function_win);

	mCAD.setOnClickListener(this);
	mShift.setOnClickListener(this);
	mCtrl.setOnClickListener(this);
	mAlt.setOnClickListener(this);
	mWin.setOnClickListener(this);
    }

    /**
     * set the {@link OnClickListener} called
     * when any key in this class is pressed
     * @param listener
     * @see {@link OnClickListener}
     */
    public void setOnClicKListener(OnClickListener listener){
	mOnClickListener = listener;
    }

    /**
     * show function bar<br/>
     * @see KeypadFunction#mHandler
     */
    public void showFunctionBar(){
	// The bar is shown later on the handler's thread. isFunctionBarVisibility can return the old
	// value until the message is handled.
	Message msg = mHandler.obtainMessage(WHAT_SHOW_FUNCTION);
	msg.sendToTarget();
    }

    /**
     * hide function bar
     * @see KeypadFunction#mHandler
     */
    public void hideFunctionBar(){
	Message msg = mHandler.obtainMessage(WHAT_HIDE_FUNCTION);
	msg.sendToTarget();
    }

    /**
     * show sub-function bar
     */
    public void showSubFunctionBar(){
	Message msg = mHandler.obtainMessage(WHAT_SHOW_SUBFUNCTION);
	msg.sendToTarget();
    }

    /**
     * hide sub-function bar
     */
    public void hideSubFunctionBar(){
	Message msg = mHandler.obtainMessage(WHAT_HIDE_SUBFUNCTION);
	msg.sendToTarget();
    }

    /**
     * get the visibility of sub-function bar
     * @return true if sub-function bar is visible.
     * otherwise, false.
     */
    public boolean isSubFunctionBarVisibility(){
	return (mSubFunctionLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * get the visibility of function bar
     * @return true if function bar is visible.
     * otherwise, false.
     */
    public boolean isFunctionBarVisibility(){
	return (mFunctionLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * hide button EXTEND its invisibility not 
     * the hold status of the button
     */
    public void hideExtendDeskButton(){
	// GONE leaves the selected (hold) state untouched, so showExtendDeskButton brings the button
	// back with its previous hold look.
	mExtend.setVisibility(View.GONE);
    }
    
    /**
     * show button EXTEND
     */
    public void showExtendDeskButton(){
	mExtend.setVisibility(View.VISIBLE);
    }

    /**
     * set the hold status of Extended Desktop 
     * Button
     * @param holdStatus true for setting Hold status for
     * the button; otherwise, false.
     */
    public void setExtendDeskButtonHoldStatus(boolean holdStatus){
	mExtend.setSelected(holdStatus);
    }

    /**
     * invert Windows Key status(pressed/released)
     */
    public void pressWinKey() {
	// This toggles, so two calls return the key to released. Pressing the Win button does not call
	// this by itself; the click listener has to.
	mHoldWinKey = ! mHoldWinKey;
	refreshKeyStatus();
    }

    /**
     * invert alt key status(pressed/released)
     */
    public void pressAltKey() {
	// This toggles, so it must be called exactly once per press or the flag and the button drift
	// out of step with the user.
	mHoldAltKey = ! mHoldAltKey;
	refreshKeyStatus();
    }


    /**
     * invert control key status(pressed/released)
     */
    public void pressCtrlKey() {
	mHoldCtrlKey = ! mHoldCtrlKey;
	refreshKeyStatus();
    }

    /**
     * invert shift key status(pressed/released)
     */
    public void pressShiftKey() {
	mHoldShiftKey = ! mHoldShiftKey;
	refreshKeyStatus();
    }

    /**
     * get status of Alt key
     * @return true if Alt key is pressed;
     * otherwise, false
     */
    public boolean isHoldAltKey(){
	return mHoldAltKey;
    }

    /**
     * get status of Shift key
     * @return true if Shift key is pressed;
     * otherwise, false
     */
    public boolean isHoldShiftKey(){
	return mHoldShiftKey;
    }

    /**
     * get status of Win key
     * @return true if Win key is pressed;
     * otherwise, false
     */
    public boolean isHoldWinKey(){
	return mHoldWinKey;
    }

    /**
     * get status of Ctrl key
     * @return true if Ctrl key is pressed;
     * otherwise, false
     */
    public boolean isHoldCtrlKey(){
	return mHoldCtrlKey;
    }

    /**
     * return true if any key of ALT, WIN, CTRL, SHIFT 
     * is pressed; otherwise, false
     */
    public boolean isAnySpecialKeyHold(){
	// This is true while any of the four flags is set, e.g. Ctrl held and the others released.
	return (mHoldShiftKey || mHoldCtrlKey || mHoldAltKey || mHoldWinKey);
    }

    /**
     * refresh status of keys the update UI of the keys
     */
    private void refreshKeyStatus(){
	// All four flags are rewritten on every call, so the buttons always match the flags after any
	// press method.
	mWin.setSelected(mHoldWinKey);
	mShift.setSelected(mHoldShiftKey);
	mAlt.setSelected(mHoldAltKey);
	mCtrl.setSelected(mHoldCtrlKey);
    }

    @Override
    public void onClick(View v) {
	// This only forwards the press. With no listener, nothing happens and no hold flag changes.
	if(mOnClickListener != null){
	    mOnClickListener.onClick(v);
	}
    }

    /**
     * show/hide views by using Handler
     */
    Handler mHandler = new Handler(){

	@Override
	public void handleMessage(Message msg) {
	    // The handler was created without a Looper, so it runs on the thread that constructed this
	    // object. Codes outside 1..4 are ignored.
	    switch (msg.what){
	    case WHAT_HIDE_FUNCTION:
	    {
		// Hiding the function bar also hides the sub-function bar. Showing the function bar later
		// does not bring the sub bar back.
		if(mSubFunctionLayout.getVisibility() == View.VISIBLE){
		    mSubFunctionLayout.setVisibility(View.GONE);
		}
		if(mFunctionLayout.getVisibility() == View.VISIBLE){
		    mFunctionLayout.setVisibility(View.GONE);
		}
	    }
	    break;
	    case WHAT_SHOW_FUNCTION:
	    {
		mFunctionLayout.setVisibility(View.VISIBLE);			
	    }
	    break;
	    case WHAT_HIDE_SUBFUNCTION:
	    {
		if(mSubFunctionLayout.getVisibility() == View.VISIBLE){
		    mSubFunctionLayout.setVisibility(View.GONE);
		}		
	    }
	    break;
	    case WHAT_SHOW_SUBFUNCTION:
	    {
		mSubFunctionLayout.setVisibility(View.VISIBLE);			
	    }
	    }
	}
    };

}
