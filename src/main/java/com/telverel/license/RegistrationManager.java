/*
 * Registers or deregisters this device with a key server and records the outcome through
 * LicenseTypeTool. register and unRegister each read the device identifier. Each then runs the
 * server exchange on a worker thread while the caller blocks on registrationObj until the worker
 * notifies, so both return a finished LICENSE_* code. The worker passes its result back through
 * the shared field mLicenseRet. A successful registration stores LICENSED in preferences, which
 * getLicenseType later decodes.
 */
package com.telverel.license;

import android.content.Context;
import android.util.Log;

import com.telverel.receiverutil.Define;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RegistrationManager {
	public static final int LICENSE_NONE                        			= -1;
	public static final int LICENSE_SUCCESS                     			= 0;
	public static final int LICENSE_ERROR_COMMUNICATION					    = 1;//cannot connect to server
	public static final int LICENSE_ERROR_NUMBER_REGISTRATION_FULL 	 = 2;//number of registration is full
	public static final int LICENSE_ERROR_KEY_FORMAT            			= 3;//Key format issue 
	public static final int LICENSE_ERROR_NETWORK 							= 4;//network issue 
	public static final int LICENSE_ERROR_FAIL 								= 5;//other fail issue 
	public static final int LICENSE_ERROR_OVER_LIMITATION 					= 6;//other over limitation issue 
	
	public static final String KEY_CLIENT_PRODUCT_TYPE = "MR";
	public static final String KEY_CLIENT_COMPANY_TYPE_HH = "EM";
	
	/**
	 * Stored license values; getLicenseType returns NOT_LICENSED when no record exists.
	 */
	public static int LICENSED   = 8226;
	public static int NOT_LICENSED   = 5885;//unassign license
	private KeyClient mKeyClient = null; //Key Server client
	private int mLicenseRet = LICENSE_NONE;
	
	private static RegistrationManager sRegistrationManager = null;
	
	Object registrationObj = new Object();
	Context mContext = null;
	
	/**
	 * Returns sRegistrationManager when it is set; otherwise returns a new instance.
	 */
	public static RegistrationManager getInstance(Context context){
		if(sRegistrationManager != null)
			return sRegistrationManager;
		else
			return new RegistrationManager(context);
	}
	
	RegistrationManager(Context context){
		mContext = context;
	}
	
	/**
	 * Blocks until the server exchange ends. deviceID goes to setIdPriority before the identifier
	 * is read, so 0 tries Wi-Fi first and 1 tries Ethernet first; other values keep the previous
	 * choice. id may be null when no address is found and is passed to KeyClient as is.
	 */
	public synchronized int register(final Context context, final String SN, int deviceID, final String company_type){
		mLicenseRet = LICENSE_NONE;
		LicenseTypeTool.setIdPriority(deviceID);
    	final String id = LicenseTypeTool.getDeviceId(context);//return mac id or null
    	
        Thread myThread = new Thread()
    	{
            public void run() {
                // The worker takes the lock the caller holds, so its work starts only once the
                // caller's wait releases that lock.
                synchronized(registrationObj){
                	try {
                		TimeUnit.MILLISECONDS.sleep(100);
                		mKeyClient = new KeyClient(KeyClient.getDefaultKeyServerIP(), KeyClient.getDefaultKeyServerPort(),
									SN, "", id, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), KEY_CLIENT_PRODUCT_TYPE, company_type);
                		
                		if(mKeyClient.startConn() == 0)
						{
	                        if(mKeyClient.verifyKey())
							{
	                        	int rt = mKeyClient.Register(false);
	                        	// Server codes map as 0 success, 1 fail, 2 registration full, 3
	                        	// over limitation, and anything else fail.
	                        	if(rt == 0){
	                        		// Saves LICENSED under both the MAC and the Android ID
	                        		// records, so verification can use either.
	                        		LicenseTypeTool.saveResult(context, "SN", SN, "LicenseType", LICENSED);
									mLicenseRet = LICENSE_SUCCESS;
		                        	if(Define.mDebugLog)
		                        		Log.w(Define.szLog, "MOPReceiver::setLicense "+mKeyClient.getMessage());
	                        	}else{
	                        		if(rt == 1){
										mLicenseRet = LICENSE_ERROR_FAIL;
	                        		}else if(rt == 2){
										mLicenseRet = LICENSE_ERROR_NUMBER_REGISTRATION_FULL;
	                        		}else if(rt == 3){
										mLicenseRet = LICENSE_ERROR_OVER_LIMITATION;
									}else {
										mLicenseRet = LICENSE_ERROR_FAIL;
	                        		}
                        		}
							}else{
								mLicenseRet = LICENSE_ERROR_KEY_FORMAT;
								if(Define.mDebugLog)
									Log.w(Define.szLog, "MOPReceiver::setLicense Key verify fail.");
                        	}
						}else{
							mLicenseRet = LICENSE_ERROR_COMMUNICATION;
                    	}

                	} catch (IOException e) {
                		e.printStackTrace();
                        mLicenseRet = LICENSE_ERROR_NETWORK;
                	}catch (Exception e){
						e.printStackTrace();
						mLicenseRet = LICENSE_ERROR_FAIL;
					} finally{
                		// Runs on every exit from the try, including exceptions, so the waiting
                		// caller is released.
                		registrationObj.notify();
                	}
                }
            }
    	};

    	// Started under the lock, so its notify cannot come before this wait.
    	synchronized(registrationObj){
            myThread.start();
			try {
				registrationObj.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}				
		}
    	
    	// Read after the worker has set it and notified.
    	return mLicenseRet;
	}
	
	/**
	 * Uses whatever ID priority the last setIdPriority call left, since it sets none itself. A
	 * server code other than 0 or 1 leaves the result at LICENSE_NONE. Unlike register, it is not
	 * synchronized, yet it shares registrationObj and mLicenseRet with it.
	 */
	public int unRegister(final Context context, final String SN, final String company_type){
		mLicenseRet = LICENSE_NONE;
    	final String id = LicenseTypeTool.getDeviceId(context);//return mac id or null
    	
        Thread myThread = new Thread()
    	{
            public void run() {
                synchronized(registrationObj){
                	try {
                		TimeUnit.MILLISECONDS.sleep(100);
                		mKeyClient = new KeyClient(KeyClient.getDefaultKeyServerIP(), KeyClient.getDefaultKeyServerPort(), 
									SN, "", id, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), KEY_CLIENT_PRODUCT_TYPE, company_type);
                		
                		if(mKeyClient.startConn() == 0)
						{
	                        if(mKeyClient.verifyKey())
							{
	                        	int rt = mKeyClient.unRegister();	                        		
                        		if(rt == 0){
                        			mLicenseRet = LICENSE_SUCCESS;
                        			// Clears the stored license and SN, so later reads fall back
                        			// to NOT_LICENSED.
                        			LicenseTypeTool.removeLicenseRecord(context);
		                        	if(Define.mDebugLog)
		                        		Log.w(Define.szLog, "MOPReceiver::setLicense "+mKeyClient.getMessage());
	                        	}else if(rt == 1){
									mLicenseRet = LICENSE_ERROR_FAIL;
	                        	}
							}else{
								mLicenseRet = LICENSE_ERROR_KEY_FORMAT;
								if(Define.mDebugLog)
									Log.w(Define.szLog, "MOPReceiver::setLicense Key verify fail.");
                        	}
						}else{
							mLicenseRet = LICENSE_ERROR_COMMUNICATION;
                    	}

                	} catch (IOException e) {
                		e.printStackTrace();
                        mLicenseRet = LICENSE_ERROR_NETWORK;
                	}catch (Exception e){
						e.printStackTrace();
						mLicenseRet = LICENSE_ERROR_FAIL;
					} finally{
                		registrationObj.notify();
                	}
                }
            }
    	};

    	// Started under the lock, so its notify cannot come before this wait.
    	synchronized(registrationObj){
            myThread.start();
			try {
				registrationObj.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}				
		}
    	
    	return mLicenseRet;
	}
	
	public int getLicenseType(Context context, int deviceID){
		LicenseTypeTool.setIdPriority(deviceID);
		// Reads only the MAC-based record, so deviceID must match the one used at registration for
		// the offset to cancel.
		int m_LicensedType = LicenseTypeTool.getLicenseType(context, "LicenseType", 0);//[MAC] 
		return m_LicensedType;	
	}
}
