package com.telverel.keypad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telverel.receiver.R;

/**
 * Wraps the menu, home and back soft keys. Every press goes to one listener, and the layout's
 * visibility is changed through a handler.
 */
public class KeypadAndroid implements OnClickListener{

    // message
    public static final int WHAT_SHOW_KEYPAD_FUNCTION_LAYOUT = 0;
    public static final int WHAT_HIDE_KEYPAD_FUNCTION_LAYOUT = 1;

    LinearLayout mAndroidFunctionLayout = null;
    ImageButton mMenu = null;
    ImageButton mHome = null;
    ImageButton mBack = null;

    OnClickListener mOnClickListener = null;

    Context mContext = null;
    View mView = null;

    public KeypadAndroid(Context context, View view){
	mContext = context;
	mView = view;

	// The given view must contain all four ids. A missing button is left null, and its
	// setOnClickListener call below throws.
	mAndroidFunctionLayout = (LinearLayout) mView.findViewById(R.id.layout_android_function_keypad);
	mMenu = (ImageButton) mView.findViewById(R.id.android_function_menu);
	mHome = (ImageButton) mView.findViewById(R.id.android_function_home);
	mBack = (ImageButton) mView.findViewById(R.id.android_function_back);

	mMenu.setOnClickListener(KeypadAndroid.this);
	mHome.setOnClickListener(KeypadAndroid.this);
	mBack.setOnClickListener(KeypadAndroid.this);
    }

    /**
     * use {@link android.os.Handler Handler} to show
     * android software keys
     * @see KeypadAndroid#mHandler
     */
    public void showAndroidFunctionLayout(){
	// This is applied later on the handler's thread, so isAndroidFunctionKeyPadShown can still
	// report the old state right after this returns.
	Message msg = mHandler.obtainMessage(WHAT_SHOW_KEYPAD_FUNCTION_LAYOUT);

	mHandler.sendMessage(msg);
    }

    /**
     * use {@link android.os.Handler Handler} to hide
     * android software keys
     * @see KeypadAndroid#mHandler
     */
    public void hideAndroidFunctionLayout(){
	Message msg = mHandler.obtainMessage(WHAT_HIDE_KEYPAD_FUNCTION_LAYOUT);

	mHandler.sendMessage(msg);
    }

    /**
     * check whether the layout fo keypad software keys 
     * are shown.
     * @return true if visibility of the Android Function layout is  View.VISIBLE;
     * otherwise, false.
     */
    public boolean isAndroidFunctionKeyPadShown(){
	return mAndroidFunctionLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * set {@link OnClickListener} called when any key
     * is pushed.
     * @param listener
     * @see {@link OnClickListener} 
     */
    public void setOnClicKListener(OnClickListener listener){
	mOnClickListener = listener;
    }

    /**
     * for controlling the status of Android soft Key
     * pad's layout
     */
    Handler mHandler = new Handler(){

	// The handler was created without a Looper, so it runs on the thread that constructed this
	// object. Callers on other threads are marshalled there. Codes other than 0 and 1 are ignored.
	@Override
	public void handleMessage(Message msg) {
	    if(msg.what == WHAT_HIDE_KEYPAD_FUNCTION_LAYOUT){
		mAndroidFunctionLayout.setVisibility(View.GONE);
	    } else if(msg.what == WHAT_SHOW_KEYPAD_FUNCTION_LAYOUT){
		mAndroidFunctionLayout.setVisibility(View.VISIBLE);
	    }
	}

    };

    @Override
    public void onClick(View v) {
	// With no listener set, presses are dropped silently.
	if(mOnClickListener != null){
	    mOnClickListener.onClick(v);
	}
    }
}
