/*
 * Service that shows the mirrored screen in a small draggable overlay. On creation it sizes the
 * overlay from the receiver's actual width, inflates a MOPPanelImpl and, when a Receiver exists,
 * registers the panel as its view and draw target and registers itself as MOP callback. It then
 * adds the overlay at the bottom left of the screen. Rendering starts once the panel's
 * SurfaceTexture becomes available. The service stops itself when the sender stops playback, logs
 * out, or the user taps the overlay to open the full Receiver activity; onDestroy closes the
 * render thread and removes the overlay.
 */
package com.telverel.receiver;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.telverel.receiverutil.Define;
import com.telverel.receiverutil.MOPCallback;
import com.telverel.receiverutil.ReceiverCapability;

@TargetApi(14)
public class FloatingWindow extends Service implements MOPCallback,
		GestureDetector.OnGestureListener, TextureView.SurfaceTextureListener {
	private WindowManager windowManager;
	private GestureDetector gestureScanner;

	private int mFloatingWidth = 480;
	private int mFloatingHeight = 320;

	View mMopView = null;
	MOPPanelImpl mMopPanel;

	ReceiverCapability mReceiverCapability;

	
	public SharedPreferences mSharePreference = null;
	public SharedPreferences.Editor mEditor = null;		
	
	private static int WHAT_START_ACTIVITY = 0;
	
	/**
	 * A tap reaches this handler as a message and is handled on the thread that created the
	 * handler. Handling it stops the service and opens Receiver in a new task.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == WHAT_START_ACTIVITY) { 
				Intent i = new Intent(FloatingWindow.this, Receiver.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
				FloatingWindow.this.stopSelf();
				FloatingWindow.this.startActivity(i);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(Define.szLog, "FloatingWindow::onCreate()");

		mReceiverCapability = ReceiverCapability.getInstance(this);

		gestureScanner = new GestureDetector(this);

		// One quarter of the actual width, with the height following ScreenRatio. Example: a width
		// of 1920 gives 480, and with a ratio of 1.5 the height would be 320.
		mFloatingWidth = (int) (mReceiverCapability.getReceiverActualWidth()/4.0f);
		mFloatingHeight = (int) (mFloatingWidth/
				ReceiverCapability.ScreenRatio);		
		
		Log.i(Define.szLog, "floating window width = " + mFloatingWidth
				+ " height = " + mFloatingHeight);

		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mMopView = li.inflate(R.layout.floating_view, null);
		mMopPanel = (MOPPanelImpl) mMopView.findViewById(R.id.panel);
		mMopPanel.disableTouch(); // 不接受
		mMopPanel.setSurfaceTextureListener(this);

		mSharePreference = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mSharePreference.edit();

		// 如果沒消音，則在RECEIVER開啟聲音
		if (!mSharePreference.getBoolean(getString(R.string.PREF_MUTE),
				false) && !mSharePreference.getBoolean(getString(R.string.PREF_MUTE_FLOATING_WINDOW),
						false)) {
			// Receiver.sReceiver can be null, so each use of it in this class is guarded.
			if (Receiver.sReceiver != null) {
				Receiver.sReceiver.AudioPlay();
			}
		}

		if (Receiver.sReceiver != null) {
			Receiver.sReceiver.setMOPViewInterface(mMopPanel);
			Receiver.sReceiver.setDrawFrameInterface(mMopPanel);

			Receiver.sReceiver.setMOPCallback(this);
		}

		// TYPE_PHONE places the view above other apps. FLAG_NOT_FOCUSABLE leaves key input to the
		// windows behind it.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				mFloatingWidth, mFloatingHeight,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				PixelFormat.TRANSPARENT);

		// With LEFT|BOTTOM gravity, x is measured from the left edge and y from the bottom edge.
		// That is why the move handler subtracts the raw Y change.
		params.gravity = Gravity.LEFT | Gravity.BOTTOM;

		windowManager.addView(mMopView, params);

		try {
			mMopView.setOnTouchListener(new View.OnTouchListener() {
				private WindowManager.LayoutParams paramsF = params;
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				public boolean onTouch(View v, MotionEvent evt) {
					// ---pass touch event to the Gesture Detector---
					gestureScanner.onTouchEvent(evt);
					Log.i(Define.szLog, "Floating window onTouch");

					switch (evt.getAction()) {
					case MotionEvent.ACTION_DOWN:
						initialX = paramsF.x;
						initialY = paramsF.y;
						initialTouchX = evt.getRawX();
						initialTouchY = evt.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						Log.i("Clint", "ACTION_MOVE");
						paramsF.x = initialX
								+ (int) (evt.getRawX() - initialTouchX);
						// Example: a finger moving 30 px up lowers rawY by 30, so y grows by 30
						// and the window rises by 30 px.
						paramsF.y = initialY
								- (int) (evt.getRawY() - initialTouchY);

						Log.i(Define.szLog, "VIEW_X = " + paramsF.x + " VIEW_Y = "
								+ paramsF.y);
						windowManager.updateViewLayout(mMopView, paramsF);
						break;

					}
					// Returns false after every event. The gesture detector has already seen the
					// event, which is how a single tap is caught.
					return false;
				}
			});
		} catch (Exception e) {
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(Define.szLog, "FloatingWindow::onDestroy()");
		// Relies on onCreate having set mMopPanel.
		mMopPanel.closeRenderThread();
		if (mMopView != null) {
			windowManager.removeView(mMopView);
		}
	}

	public void onStartPlayImage(int osType, int appType, int inputType,
			int nPrimaryKey) {
	}

	public void onStopPlayImage(int nPrimaryKey) {
		// The service stops as soon as playback stops.
		stopSelf();
	}

	public void onReceiverReady() {

	}

	public void onReceiverInitFail() {

	}

	public boolean onLogin(int inputType, int osType, int appType, int nPrimaryKey,
			int Sender_SDK) {
		return true;
	}

	public void onLoginSuccess(int nPrimaryKey) {

	}

	public void onLogout(int nPrimaryKey) {
		stopSelf();
	}

	public int ChangeFrameBuf(int width, int height, int comType,
			boolean demandScaler) {
		// Returns 1 and takes no other action.
		return 1;
	}

	public int ChangeFrameBufEx(int width, int height,
			int comType, int actualWidth, int actualHeight, boolean demandScaler,
			char rotation) {
		return 1;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		Log.i(Define.szLog, "onSingleTapUp");
		// Opening the activity goes through mHandler rather than happening directly inside the
		// gesture callback.
		mHandler.sendEmptyMessage(WHAT_START_ACTIVITY);
		return false;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log.d(Define.szLog, "FloatingWindow::onSurfaceTextureAvailable size = " + width + "x" + height);
		mMopPanel.onSurfaceTextureAvailable(surface, width, height);
		// Sets the canvas size only once both virtual dimensions are nonzero; if either is zero
		// the product is zero and the step is skipped.
		if (mReceiverCapability.getCurrentVirtualScreenWidth()
				* mReceiverCapability.getCurrentVirtualScreenHeight() != 0) {
			mMopPanel.setCanvasSize(
					mReceiverCapability.getCurrentVirtualScreenWidth(),
					mReceiverCapability.getCurrentVirtualScreenHeight());
		}
		// The render thread starts only after the panel has the surface. Then SenderRefreshScreen
		// is called on the receiver, if one exists.
		mMopPanel.startRenderThread("Floating window render thread");		
		if (Receiver.sReceiver != null) {
			Receiver.sReceiver.SenderRefreshScreen();
		}

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(Define.szLog, "FloatingWindow::onSurfaceTextureDestroyed");
		// Returning true lets TextureView release the SurfaceTexture, since nothing here keeps it.
		mMopPanel.onSurfaceTextureDestroyed(surface);
		// Returning true lets TextureView release the SurfaceTexture; nothing here keeps it.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		Log.d(Define.szLog, "FloatingWindow::onSurfaceTextureSizeChanged size = " + width + "x" + height);
		mMopPanel.onSurfaceTextureSizeChanged(surface, width, height);
	}
	
	public void onSurfaceTextureUpdated(SurfaceTexture surface)	{
		
	}

}
