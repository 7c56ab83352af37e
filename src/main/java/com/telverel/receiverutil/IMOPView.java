/*
 * Contract between the engine and the mirror view. The engine sets the input type, OS type,
 * gesture mode and canvas size through it and reads the canvas size back. MOPPanelImpl implements
 * it.
 */
package com.telverel.receiverutil;

import com.telverel.receiverview.MOPPanel;
import com.telverel.rhid.RHID;

/**
 * The view that shows the mirrored screen and sends the user's input back through its
 * RHIDListener.
 */
public interface IMOPView
{
	public void setDebug(boolean flag);
	public void setInputType(int type);
	public void setCurrentOSType(int type);
	public void setGestureMode(int mode);
	public void setOnCommiteTextListener(MOPPanel.OnCommiteTextListener listener);
	public void setCanvasSize(int width, int height);
	public int getCanvasWidth();
	public int getCanvasHeight();
	public int getInputType();
	public void setRHIDListener(RHID.RHIDListener l);
}
