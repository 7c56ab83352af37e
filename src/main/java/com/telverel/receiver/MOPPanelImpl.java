/*
 * Adapts the pinch-zoom texture panel to the session's view interface. The engine reads the
 * panel's canvas size through it and may set the gesture mode, which is kept in the panel's own
 * field. The input-type, OS-type, text and RHID setters accept their argument and drop it, and
 * getInputType always returns 0.
 */
package com.telverel.receiver;

import android.content.Context;
import android.util.AttributeSet;

import com.telverel.receiverutil.IMOPView;
import com.telverel.receiverview.MOPPanel;
import com.telverel.receiverview.PinchTextureView;
import com.telverel.rhid.RHID;

/**
 * The floating window's mirror panel: a PinchTextureView that is also the session's IMOPView. The
 * window takes no touch, so like MOPGLSurfaceView's these input setters keep nothing.
 */
public class MOPPanelImpl extends PinchTextureView implements IMOPView {

	public MOPPanelImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setInputType(int type) {
	}

	@Override
	public int getInputType() {
		return 0;
	}

	@Override
	public void setCurrentOSType(int type) {
	}

	@Override
	public void setGestureMode(int mode) {
		mGestureMode = mode;
	}

	@Override
	public void setOnCommiteTextListener(MOPPanel.OnCommiteTextListener listener) {
	}

	@Override
	public int getCanvasWidth() {
		return canvasW;
	}

	@Override
	public int getCanvasHeight() {
		return canvasH;
	}

	@Override
	public void setRHIDListener(RHID.RHIDListener l) {
	}
}
