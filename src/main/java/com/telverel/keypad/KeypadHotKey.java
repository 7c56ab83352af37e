/*
 * Wraps a hot-key panel of function, editing and navigation buttons and four arrow buttons found
 * inside a given view, and forwards each of their clicks to one caller-supplied listener. The
 * constructor looks up every button by id, registers this object as their click listener, loads a
 * slide-in and a slide-out animation and starts the panel hidden. Show and hide requests are
 * posted as messages to mHandler, which changes visibility with animation when it processes them.
 * isKeyboardShown reads the layout's visibility directly, so it reflects only messages already
 * handled.
 */
package com.telverel.keypad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telverel.receiver.R;

public class KeypadHotKey implements OnClickListener{

    String TAG = "KeypadHotKey";
    Button mF1 = null;
    Button mF2 = null;
    Button mF3 = null;
    Button mF4 = null;
    Button mF5 = null;
    Button mF6 = null;
    Button mF7 = null;
    Button mF8 = null;
    Button mF9 = null;
    Button mF10 = null;
    Button mF11 = null;
    Button mF12 = null;

    Button mEsc = null;
    Button mUndo = null;
    Button mRedo = null;
    Button mDel = null;
    Button mHome = null;
    Button mPgUp = null;
    Button mIns = null;
    Button mEnter = null;
    Button mTab = null;
    Button mCopy = null;
    Button mPaste = null;
    Button mCut = null;
    Button mEnd = null;
    Button mPgDn = null;


    ImageButton mArrowUp = null;
    ImageButton mArrowDown = null;
    ImageButton mArrowLeft = null;
    ImageButton mArrowRight = null;

    /**
     * Container whose visibility is the panel's shown state; both the handler and isKeyboardShown
     * rely on it.
     */
    LinearLayout mKeyboardLayout = null;

    Animation mAnimationOpen = null;
    Animation mAnimationClose = null;

    View mView = null;
    Context mContext = null;

    /**
     * Receives each click forwarded by onClick; stays null until setOnClickLisntener is called.
     */
    OnClickListener mOncClickListener = null;

    // keyboard
    public static final int WHAT_HIDE_KEYBOARD = 1;
    /**
     * Together with WHAT_HIDE_KEYBOARD, the only what values handleMessage acts on; any other
     * value is ignored.
     */
    public static final int WHAT_SHOW_KEYBOARD = 2;

    /**
     * The view must already contain every id looked up here, because findViewById returns null for
     * a missing id and the following setOnClickListener call would then throw.
     */
    public KeypadHotKey(Context context, View view){
	mContext = context;
	mView = view;

	mF1 = (Button) mView.findViewById(R.id.button_f1);
	mF2 = (Button) mView.findViewById(R.id.button_f2);
	mF3 = (Button) mView.findViewById(R.id.button_f3);
	mF4 = (Button) mView.findViewById(R.id.button_f4);
	mF5 = (Button) mView.findViewById(R.id.button_f5);
	mF6 = (Button) mView.findViewById(R.id.button_f6);
	mF7 = (Button) mView.findViewById(R.id.button_f7);
	mF8 = (Button) mView.findViewById(R.id.button_f8);
	mF9 = (Button) mView.findViewById(R.id.button_f9);
	mF10 = (Button) mView.findViewById(R.id.button_f10);
	mF11 = (Button) mView.findViewById(R.id.button_f11);
	mF12 = (Button) mView.findViewById(R.id.button_f12);

	mF1.setOnClickListener(this);
	mF2.setOnClickListener(this);
	mF3.setOnClickListener(this);
	mF4.setOnClickListener(this);
	mF5.setOnClickListener(this);
	mF6.setOnClickListener(this);
	mF7.setOnClickListener(this);
	mF8.setOnClickListener(this);
	mF9.setOnClickListener(this);
	mF10.setOnClickListener(this);
	mF11.setOnClickListener(this);
	mF12.setOnClickListener(this);

	mEsc = (Button) mView.findViewById(R.id.button_esc);
	mUndo = (Button) mView.findViewById(R.id.button_undo);
	mRedo = (Button) mView.findViewById(R.id.button_redo);
	mDel = (Button) mView.findViewById(R.id.button_del);
	mHome = (Button) mView.findViewById(R.id.button_home);
	mPgUp = (Button) mView.findViewById(R.id.button_pgup);
	mIns = (Button) mView.findViewById(R.id.button_ins);
	mEnter = (Button) mView.findViewById(R.id.button_enter);
	mTab = (Button) mView.findViewById(R.id.button_tab);
	mCopy = (Button) mView.findViewById(R.id.button_copy);
	mPaste= (Button) mView.findViewById(R.id.button_paste);
	mCut = (Button) mView.findViewById(R.id.button_cut);
	mEnd = (Button) mView.findViewById(R.id.button_end);
	mPgDn = (Button) mView.findViewById(R.id.button_pgdn);

	mEsc.setOnClickListener(this);
	mUndo.setOnClickListener(this);
	mRedo.setOnClickListener(this);
	mDel.setOnClickListener(this);
	mHome.setOnClickListener(this);
	mPgUp.setOnClickListener(this);
	mIns.setOnClickListener(this);
	mEnter.setOnClickListener(this);
	mTab.setOnClickListener(this);
	mCopy.setOnClickListener(this);
	mPaste.setOnClickListener(this);
	mCut.setOnClickListener(this);
	mEnd.setOnClickListener(this);
	mPgDn.setOnClickListener(this);

	mArrowUp = (ImageButton) mView.findViewById(R.id.button_arrow_up);
	mArrowDown = (ImageButton) mView.findViewById(R.id.button_arrow_down);
	mArrowLeft = (ImageButton) mView.findViewById(R.id.button_arrow_left);
	mArrowRight = (ImageButton) mView.findViewById(R.id.button_arrow_right);

	mArrowUp.setOnClickListener(this);
	mArrowDown.setOnClickListener(this);
	mArrowLeft.setOnClickListener(this);
	mArrowRight.setOnClickListener(this);

	// Loaded once and reused for every show and hide.
	mAnimationOpen = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
	mAnimationClose = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);

	mKeyboardLayout = (LinearLayout) mView.findViewById(R.id.layout_keyboard);
	// Starts hidden so the first show request plays the slide-in.
	mKeyboardLayout.setVisibility(View.GONE);
    }

    /**
     * show keyboard
     * @see KeypadHotKey#mHandler
     */
    public void showHotKeyKeyboard(){
	// obtainMessage binds the message to mHandler, so sendToTarget only queues it; the panel
	// becomes visible when the handler runs, not before this method returns.
	Message msg = mHandler.obtainMessage(WHAT_SHOW_KEYBOARD);
	msg.sendToTarget();
    }

    /**
     * hide keyboard if keyboard is showing 
     * @see KeypadHotKey#mHandler
     */
    public void hideHotKeyKeyboard(){
	// The handler ignores this message when the panel is not visible, so hiding an already hidden
	// panel does nothing.
	Message msg = mHandler.obtainMessage(WHAT_HIDE_KEYBOARD);
	msg.sendToTarget();
    }

    /**
     * check keyboard if keyboard is shown
     * @return true if keyboard is shown;
     * otherwise, false.
     */
    public boolean isKeyboardShown(){
	// Right after showHotKeyKeyboard this can still return false until the queued message has been
	// processed.
	return (mKeyboardLayout.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Replaces any earlier listener; passing null makes later clicks do nothing.
     */
    public void setOnClickLisntener(OnClickListener listener){
	mOncClickListener = listener;
    }

    /**
     * show/hide the keyboard layout with animation
     */
    Handler mHandler = new Handler(){

	@Override
	public void handleMessage(Message msg) {
		    // The Handler is created with no Looper argument, so these messages run on the thread
		    // that constructed this object.
		    switch(msg.what){
		    case WHAT_HIDE_KEYBOARD:
		    {
			// Only the hide case checks the current state, so the close animation plays only when
			// something is actually shown.
			if(isKeyboardShown()){
			    mKeyboardLayout.startAnimation(mAnimationClose);			    
			    mKeyboardLayout.setVisibility(View.GONE);
			}
		    }
		    break;
		    case WHAT_SHOW_KEYBOARD:
		    {
			// No visibility check here: showing an already visible panel replays the slide-in
			// animation.
			mKeyboardLayout.startAnimation(mAnimationOpen);
			mKeyboardLayout.setVisibility(View.VISIBLE);			
		    }
		    break;
		    }
	}
    };

    @Override
    public void onClick(View v) {
	// Clicks arriving before a listener is set are dropped.
	if(mOncClickListener != null){
	    mOncClickListener.onClick(v);
	}
    }
}
