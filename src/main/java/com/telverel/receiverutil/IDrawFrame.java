/*
 * The engine drives this frame sink and a renderer implements it. Receiver hands its renderer to
 * the engine as this type and reads getMOPStatus to decide whether to show the mirror.
 */
package com.telverel.receiverutil;

/**
 * Takes the decoded frames: putBitmapQueue hands over the newest one, setMOPStatus(1) shows
 * mirroring and 0 the standby screen.
 */
public interface IDrawFrame
{
	public void setMOPStatus(int status);
	public int getMOPStatus();
	public void notifyBitmapQueue();
	public void putBitmapQueue(BitmapHolder holder);
	public void clearBitmapQueue();
	public void moveBitmap(float switchRate, float x, float y);
}
