/*
 * Lists the session events the engine delivers to the one callback registered with setMOPCallback.
 * onLogin's return says whether the sender may log in, and the two frame-buffer calls return an
 * int to the engine. Receiver expects these calls on the engine's thread.
 */
package com.telverel.receiverutil;

/**
 * What the engine reports of a mirroring session, in the order a session has them.
 */
public interface MOPCallback
{
	public void onReceiverReady();
	public void onReceiverInitFail();
	public boolean onLogin(int inputType, int osType, int appType, int nPrimaryKey, int Sender_SDK);
	public void onLoginSuccess(int nPrimaryKey);
	public int ChangeFrameBuf(int width, int height, int comType, boolean demandScaler);
	public int ChangeFrameBufEx(int width, int height, int comType, int actualWidth, int actualHeight, boolean demandScaler, char rotation);
	public void onStartPlayImage(int osType, int appType, int inputType, int nPrimaryKey);
	public void onStopPlayImage(int nPrimaryKey);
	public void onLogout(int nPrimaryKey);
}
