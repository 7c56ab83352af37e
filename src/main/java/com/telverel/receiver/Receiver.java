/*
 * Runs the main screen and the mirroring session's UI. onCreate builds the GL mirror view with an
 * ES2 or GL10 renderer, the three keypads and the sender list fed by MirrorOpUtil, then starts the
 * static MOPReceiver engine. onStart and onStop hand the engine's view, draw frame and callback
 * between this screen and the floating-window service. Engine and search callbacks arrive off the
 * UI thread and post their view work with runOnUiThread. Key buttons and committed text become
 * key-down and key-up calls on the engine, wrapped in any held modifiers.
 */
package com.telverel.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telverel.keypad.KeypadAndroid;
import com.telverel.keypad.KeypadFunction;
import com.telverel.keypad.KeypadHotKey;
import com.telverel.moputil.MirrorOpUtil;
import com.telverel.moputil.SenderInfo;
import com.telverel.moputil.SenderListAdapter;
import com.telverel.opengl.MOPGLSurfaceView;
import com.telverel.opengl.OpenGLRender;
import com.telverel.opengl20.OpenGLRenderer20;
import com.telverel.receiver.register.RegisterActivity;
import com.telverel.receiverutil.Define;
import com.telverel.receiverutil.IDrawFrame;
import com.telverel.receiverutil.MOPCallback;
import com.telverel.receiverutil.MOPReceiver;
import com.telverel.receiverview.MOPPanel;

import java.util.ArrayList;

/**
 * The main screen: the sender list, and the mirrored screen with its tool bars while a session
 * runs. It is the engine's callback while it is in front; leaving it during a session hands the
 * mirror to the floating window.
 */
public class Receiver extends Activity implements MOPCallback, MirrorOpUtil.OnSearchListener,
		MirrorOpUtil.OnPlayImageDoneListener, View.OnClickListener, MOPPanel.OnCommiteTextListener {
	/**
	 * Static and public. onCreate creates and starts it, onDestroy releases it, and
	 * takeOverReceiver points it back at this screen on every onStart.
	 */
	public static MOPReceiver sReceiver = null;

	/**
	 * Menu item ids that onOptionsItemSelected switches on; the order of the add calls sets the
	 * menu order.
	 */
	private static final int MENU_SEARCH = 1;
	private static final int MENU_FUNCTION_BAR = 2;
	private static final int MENU_SETTINGS = 3;
	private static final int MENU_REGISTER = 4;

	SharedPreferences mSharePreference = null;
	MirrorOpUtil mMirrorOpUtil = null;
	SenderListAdapter mSenderListAdapter = null;
	View mSenderListLayout = null;
	View mMirrorLayout = null;
	View mKeyboardLayout = null;
	MOPGLSurfaceView mMOPView = null;
	IDrawFrame mDrawFrame = null;
	KeypadFunction mKeypadFunction = null;
	KeypadHotKey mKeypadHotKey = null;
	KeypadAndroid mKeypadAndroid = null;
	/**
	 * Records whether the mirror layout is showing; showMirror is the only place that sets it.
	 */
	boolean mPlaying = false;
	/**
	 * Set when onStop starts the floating window, so the next onStart knows to stop that service.
	 */
	boolean mFloating = false;
	/**
	 * Created on the UI thread, so the delayed search runs there; onDestroy removes its pending
	 * callbacks.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// With readAgain false the defaults are written only the first time, so values the user
		// has already stored stay.
		PreferenceManager.setDefaultValues(this, R.layout.config_preferences, false);
		mSharePreference = PreferenceManager.getDefaultSharedPreferences(this);

		mSenderListLayout = findViewById(R.id.senderList_layout);
		mMirrorLayout = findViewById(R.id.sfv_video);
		mKeyboardLayout = findViewById(R.id.keyboard);

		// The mirror view: OpenGL ES 2 where the device has it, else the GL10 renderer.
		mMOPView = new MOPGLSurfaceView(this);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) {
			// GLSurfaceView needs the client version set before setRenderer.
			mMOPView.setEGLContextClientVersion(2);
			mDrawFrame = new OpenGLRenderer20(this);
		} else {
			mDrawFrame = new OpenGLRender(this, false);
		}
		// The same renderer object is also handed to the engine as its IDrawFrame in
		// takeOverReceiver.
		mMOPView.setRenderer((GLSurfaceView.Renderer) mDrawFrame);
		mMOPView.setFocusableInTouchMode(true);
		// Text that the soft keyboard commits on this view comes to commitText.
		mMOPView.setOnCommiteTextListener(this);
		((FrameLayout) mMirrorLayout).addView(mMOPView);

		View root = findViewById(android.R.id.content);
		mKeypadFunction = new KeypadFunction(this, root);
		mKeypadFunction.setOnClicKListener(this);
		mKeypadHotKey = new KeypadHotKey(this, root);
		mKeypadHotKey.setOnClickLisntener(this);
		mKeypadAndroid = new KeypadAndroid(this, root);
		mKeypadAndroid.setOnClicKListener(this);

		mMirrorOpUtil = MirrorOpUtil.getInstance(this);
		mMirrorOpUtil.setOnSearchDoneListener(this);
		mMirrorOpUtil.setOnPlayImageDoneListener(this);
		// The first adapter shows the list MirrorOpUtil already holds; onSearchDone later swaps in
		// a new adapter.
		mSenderListAdapter = new SenderListAdapter(this, mMirrorOpUtil.getSenderList());
		ListView senderList = (ListView) findViewById(R.id.senderList);
		senderList.setAdapter(mSenderListAdapter);
		senderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a sender asks for its passcode before playback starts.
				askPasscode(mSenderListAdapter.getItem(position));
			}
		});

		// The engine reports to this screen from the start; the view and the draw frame follow in
		// onStart's takeOverReceiver.
		sReceiver = new MOPReceiver(this);
		sReceiver.setMOPCallback(this);
		sReceiver.start();

		// Defaults to true when the preference is unset.
		if (mSharePreference.getBoolean(getString(R.string.PREF_SEARCH_SENDERS_FOR_LAUNCHED), true)) {
			// Searches once the screen is up.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mMirrorOpUtil.startSearchSender();
				}
			}, 500);
		}
	}

	/** Makes this screen the engine's view, draw frame and callback. */
	private void takeOverReceiver() {
		sReceiver.setMOPViewInterface(mMOPView);
		// Reads the preference on every takeover, so a change made in settings applies when the
		// user returns.
		if (mSharePreference.getBoolean(getString(R.string.PREF_DISABLE_REMOTE_CONTROL), false)) {
			mMOPView.setRHIDListener(null);
		}
		sReceiver.setDrawFrameInterface(mDrawFrame);
		sReceiver.setMOPCallback(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Stops the floating window that onStop started before this screen takes the engine back.
		if (mFloating) {
			mFloating = false;
			stopService(new Intent(this, FloatingWindow.class));
		}
		// Back from the floating window or another screen: the interfaces and settings hold again.
		takeOverReceiver();
		// Shows the mirror if either this screen thought it was playing or the renderer reports
		// status 1. The state passed is the renderer's, so with mPlaying true and status 0 the
		// call is showMirror(false), and a session that ended while away returns to the sender
		// list.
		if (mPlaying || mDrawFrame.getMOPStatus() == 1) {
			showMirror(mDrawFrame.getMOPStatus() == 1);
		}
		// Resumes GL rendering only after the engine points at this view again.
		mMOPView.onResume();
	}

	@Override
	protected void onStop() {
		// Pauses GL rendering before anything else.
		mMOPView.onPause();
		// Only a live session that isn't ending through finish() is handed over. Audio stops, and
		// unless the preference disables it, the floating-window service starts and mFloating
		// marks it for onStart to stop.
		if (mPlaying && !isFinishing()) {
			sReceiver.AudioStop();
			if (!mSharePreference.getBoolean(getString(R.string.PREF_DISABLE_FLOATING_WINDOW), false)) {
				mFloating = true;
				startService(new Intent(this, FloatingWindow.class));
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the pending delayed search so it can't run after the screen is gone, then releases
		// the engine.
		mHandler.removeCallbacksAndMessages(null);
		sReceiver.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEARCH, 0, R.string.STR_IDX_LOADING);
		menu.add(0, MENU_FUNCTION_BAR, 0, R.string.STR_IDX_SHOWHINTS);
		menu.add(0, MENU_SETTINGS, 0, R.string.STR_IDX_SETTING);
		menu.add(0, MENU_REGISTER, 0, R.string.STR_IDX_REGISTER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			mMirrorOpUtil.startSearchSender();
			return true;
		case MENU_FUNCTION_BAR:
			// This one item shows both the function bar and the Android function layout.
			mKeypadFunction.showFunctionBar();
			mKeypadAndroid.showAndroidFunctionLayout();
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, ConfigPreference.class));
			return true;
		case MENU_REGISTER:
			Intent i = new Intent(this, RegisterActivity.class);
			i.putExtra("title1", getString(R.string.app_name));
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void askPasscode(final SenderInfo sender) {
		// Inflated with no parent because it becomes the dialog's content view.
		final View view = getLayoutInflater().inflate(R.layout.passcode_layout2, null);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.STR_IDX_ENTER_PASSCODE) + ": " + sender.listDeviceName)
				.setView(view)
				.setPositiveButton(R.string.STR_IDX_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String passcode = ((EditText) view.findViewById(R.id.passcode_edit)).getText().toString();
						// Sends the typed passcode with the sender's IP, name and NIC IP; the
						// outcome arrives in onStartPlayImageDone.
						mMirrorOpUtil.startPlayImageBySenderIP(sender.listIP, sender.listDeviceName, sender.listNicIP, passcode);
					}
				})
				.setNegativeButton(R.string.STR_IDX_CANCEL, null)
				.show();
	}

	/**
	 * Posts to the UI thread, so the listeners below, which run on other threads, can call it.
	 */
	private void toast(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Receiver.this, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Switches the screen between the sender list and the mirror and records the state in
	 * mPlaying. When playing, it focuses the mirror view so key input goes there, and it starts or
	 * stops audio according to the mute preference, which is read again on each call.
	 */
	private void showMirror(boolean playing) {
		mPlaying = playing;
		mSenderListLayout.setVisibility(playing ? View.GONE : View.VISIBLE);
		mMirrorLayout.setVisibility(playing ? View.VISIBLE : View.GONE);
		mKeyboardLayout.setVisibility(playing ? View.VISIBLE : View.GONE);
		if (playing) {
			mMOPView.requestFocus();
			if (mSharePreference.getBoolean(getString(R.string.PREF_MUTE), false)) {
				sReceiver.AudioStop();
			} else {
				sReceiver.AudioPlay();
			}
		}
	}

	// MirrorOpUtil's listeners, called on its own thread

	public void onSearch() {
		toast(R.string.STR_IDX_LOADING);
	}

	/**
	 * The listener's list is passed as is to a new adapter; an empty result also shows the
	 * waiting-for-connection text.
	 */
	public void onSearchDone(final ArrayList<SenderInfo> SenderList) {
		final boolean empty = SenderList.isEmpty();
		runOnUiThread(new Runnable() {
			public void run() {
				mSenderListAdapter = new SenderListAdapter(Receiver.this, SenderList);
				((ListView) findViewById(R.id.senderList)).setAdapter(mSenderListAdapter);
				if (empty) {
					Toast.makeText(Receiver.this, R.string.STR_IDX_WAITINGCONN, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void onSearchError() {
		toast(R.string.STR_IDX_NETWORK_ERROR);
	}

	public void onStartPlayImageDone(String ret, String deviceName) {
		Log.i(Define.szLog, "Receiver:: start " + deviceName + ": " + ret);
		// Any result other than exactly "OK", including null, asks the user to try the passcode
		// again.
		if (!"OK".equals(ret)) {
			toast(R.string.STR_IDX_PASSCODE_TRY_AGAIN);
		}
	}

	// MOPCallback, called on the engine's thread

	public void onReceiverReady() {
	}

	public void onReceiverInitFail() {
		toast(R.string.STR_IDX_NETWORK_ERROR);
	}

	public boolean onLogin(int inputType, int osType, int appType, int nPrimaryKey, int Sender_SDK) {
		// Every login is accepted.
		return true;
	}

	public void onLoginSuccess(int nPrimaryKey) {
	}

	public int ChangeFrameBuf(int width, int height, int comType, boolean demandScaler) {
		// Returns 1 whatever the size; the Ex variant below does the same.
		return 1;
	}

	public int ChangeFrameBufEx(int width, int height, int comType, int actualWidth, int actualHeight,
			boolean demandScaler, char rotation) {
		return 1;
	}

	public void onStartPlayImage(int osType, int appType, int inputType, int nPrimaryKey) {
		// Switches the layout on the UI thread, the only thread that may change views.
		runOnUiThread(new Runnable() {
			public void run() {
				showMirror(true);
			}
		});
	}

	public void onStopPlayImage(int nPrimaryKey) {
		runOnUiThread(new Runnable() {
			public void run() {
				showMirror(false);
			}
		});
	}

	public void onLogout(int nPrimaryKey) {
	}

	// input to the sender

	/** Sends one key, with the held modifiers down before it and up after it; nothing with remote control disabled. */
	void sendKey(int... keyCodes) {
		// The preference is read on every key, so disabling remote control takes effect at once.
		if (mSharePreference.getBoolean(getString(R.string.PREF_DISABLE_REMOTE_CONTROL), false)) return;
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// A held modifier can repeat one given in keyCodes, and both are sent. For example, Ctrl
		// held plus the copy button sends Ctrl down, Ctrl down, C down.
		if (mKeypadFunction.isHoldCtrlKey()) keys.add(KeyEvent.KEYCODE_CTRL_LEFT);
		if (mKeypadFunction.isHoldAltKey()) keys.add(KeyEvent.KEYCODE_ALT_LEFT);
		if (mKeypadFunction.isHoldShiftKey()) keys.add(KeyEvent.KEYCODE_SHIFT_LEFT);
		if (mKeypadFunction.isHoldWinKey()) keys.add(KeyEvent.KEYCODE_META_LEFT);
		for (int keyCode : keyCodes) keys.add(keyCode);
		// Keys go down in list order and come up in reverse. For example, with Ctrl held,
		// sendKey(KEYCODE_C) sends Ctrl down, C down, C up, Ctrl up.
		for (int keyCode : keys) sReceiver.onKeyboardDown(keyCode);
		for (int i = keys.size() - 1; i >= 0; i--) sReceiver.onKeyboardUp(keys.get(i));
	}

	/** Sends each committed character as its key, with Shift where the character needs it. */
	public boolean commitText(CharSequence text, int newCursorPosition) {
		// getEvents returns null when some character has no key sequence on the virtual keyboard
		// map, and then nothing is sent.
		KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toString().toCharArray());
		if (events == null) {
			return false;
		}
		for (KeyEvent event : events) {
			// Only down events of non-modifier keys are used, since sendKey sends its own ups.
			// Shift is passed explicitly when the event has it, so 'A' becomes Shift down, A down,
			// A up, Shift up.
			if (event.getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(event.getKeyCode())) {
				if (event.isShiftPressed()) sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, event.getKeyCode());
				else sendKey(event.getKeyCode());
			}
		}
		// Returns true to tell the listener the text was taken.
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.function_disconnect: sReceiver.disconnect(); break;
		// The button's selected state is the current hold state, so passing its negation flips it.
		case R.id.function_extend: mKeypadFunction.setExtendDeskButtonHoldStatus(!v.isSelected()); break;
		case R.id.function_combo:
			// Toggles the sub bar according to whether it is visible now.
			if (mKeypadFunction.isSubFunctionBarVisibility()) mKeypadFunction.hideSubFunctionBar();
			else mKeypadFunction.showSubFunctionBar();
			break;
		case R.id.function_show_function_laytou:
			if (mKeypadHotKey.isKeyboardShown()) mKeypadHotKey.hideHotKeyKeyboard();
			else mKeypadHotKey.showHotKeyKeyboard();
			break;
		case R.id.function_show_keyboard:
			// Focuses the view first so the soft keyboard targets it and its text reaches
			// commitText.
			mMOPView.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mMOPView, 0);
			break;
		case R.id.function_show_start_guide: break;
		case R.id.function_keyboard_hide:
			// Hides all three keypads at once.
			mKeypadFunction.hideFunctionBar();
			mKeypadHotKey.hideHotKeyKeyboard();
			mKeypadAndroid.hideAndroidFunctionLayout();
			break;
		// Ctrl, Alt and Forward Delete go down together and come up in reverse, after any held
		// modifiers.
		case R.id.function_cad: sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_FORWARD_DEL); break;
		// The modifier buttons only toggle a hold, which sendKey adds to later keys; they send
		// nothing themselves.
		case R.id.function_shift: mKeypadFunction.pressShiftKey(); break;
		case R.id.function_ctrl: mKeypadFunction.pressCtrlKey(); break;
		case R.id.function_alt: mKeypadFunction.pressAltKey(); break;
		case R.id.function_win: mKeypadFunction.pressWinKey(); break;
		case R.id.button_f1: sendKey(KeyEvent.KEYCODE_F1); break;
		case R.id.button_f2: sendKey(KeyEvent.KEYCODE_F2); break;
		case R.id.button_f3: sendKey(KeyEvent.KEYCODE_F3); break;
		case R.id.button_f4: sendKey(KeyEvent.KEYCODE_F4); break;
		case R.id.button_f5: sendKey(KeyEvent.KEYCODE_F5); break;
		case R.id.button_f6: sendKey(KeyEvent.KEYCODE_F6); break;
		case R.id.button_f7: sendKey(KeyEvent.KEYCODE_F7); break;
		case R.id.button_f8: sendKey(KeyEvent.KEYCODE_F8); break;
		case R.id.button_f9: sendKey(KeyEvent.KEYCODE_F9); break;
		case R.id.button_f10: sendKey(KeyEvent.KEYCODE_F10); break;
		case R.id.button_f11: sendKey(KeyEvent.KEYCODE_F11); break;
		case R.id.button_f12: sendKey(KeyEvent.KEYCODE_F12); break;
		case R.id.button_esc: sendKey(KeyEvent.KEYCODE_ESCAPE); break;
		case R.id.button_del: sendKey(KeyEvent.KEYCODE_FORWARD_DEL); break;
		case R.id.button_home: sendKey(KeyEvent.KEYCODE_MOVE_HOME); break;
		case R.id.button_end: sendKey(KeyEvent.KEYCODE_MOVE_END); break;
		case R.id.button_pgup: sendKey(KeyEvent.KEYCODE_PAGE_UP); break;
		case R.id.button_pgdn: sendKey(KeyEvent.KEYCODE_PAGE_DOWN); break;
		case R.id.button_ins: sendKey(KeyEvent.KEYCODE_INSERT); break;
		case R.id.button_enter: sendKey(KeyEvent.KEYCODE_ENTER); break;
		case R.id.button_tab: sendKey(KeyEvent.KEYCODE_TAB); break;
		case R.id.button_arrow_up: sendKey(KeyEvent.KEYCODE_DPAD_UP); break;
		case R.id.button_arrow_down: sendKey(KeyEvent.KEYCODE_DPAD_DOWN); break;
		case R.id.button_arrow_left: sendKey(KeyEvent.KEYCODE_DPAD_LEFT); break;
		case R.id.button_arrow_right: sendKey(KeyEvent.KEYCODE_DPAD_RIGHT); break;
		// The clipboard and undo buttons are Ctrl plus a letter.
		case R.id.button_copy: sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C); break;
		case R.id.button_paste: sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_V); break;
		case R.id.button_cut: sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_X); break;
		case R.id.button_undo: sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_Z); break;
		case R.id.button_redo: sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_Y); break;
		case R.id.android_function_menu: sendKey(KeyEvent.KEYCODE_MENU); break;
		case R.id.android_function_home: sendKey(KeyEvent.KEYCODE_HOME); break;
		case R.id.android_function_back: sendKey(KeyEvent.KEYCODE_BACK); break;
		}
	}
}
