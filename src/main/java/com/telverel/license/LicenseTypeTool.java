/*
 * Stores a device's serial number and license type in the default shared preferences, hiding the
 * license type by adding a per-device offset before saving and subtracting it after reading.
 * saveResult writes the type twice: once offset by a sum taken from the MAC address that
 * getDeviceId finds, and once by a figure derived from the Android ID. getLicenseType and the
 * verify methods undo the matching offset. The static idPriority set through setIdPriority decides
 * whether the Wi-Fi or the Ethernet address is tried first, so it must be the same when a record
 * is read as when it was written.
 */
package com.telverel.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.telverel.receiverutil.Define;

import java.io.File;
import java.io.FileReader;

public class LicenseTypeTool {
	public static final String TAG = "AWSENDER";
	public static final int METHOD_MAC = 0;
	public static final int METHOD_AID = 1;
	
	/**
	 * Cached preferences and editor shared by saveResult, getSN, getSN2 and removeLicenseRecord;
	 * filled on first use from whichever Context is passed.
	 */
	private static SharedPreferences mySharePreference = null; 
	private static	SharedPreferences.Editor editor = null;
	private static int idPriority = 0;

	public static final int ID_WLAN = 0;
	public static final int ID_ETH = 1;
	
	public static void setIdPriority(int newid){
		// Other values are ignored, leaving the previous priority in place.
		if(newid == 0 || newid == 1){
			idPriority = newid;
		}
	}

	private static int getIdPriority(){
		int ret = idPriority;
		return ret;
	}

	/**
	 * Adds a device-bound offset to licenseType. For METHOD_MAC the offset is the sum of the hex
	 * octets at even positions of the address, e.g. 00:11:22:33:44:55 gives 0x00+0x22+0x44 = 102,
	 * so 5885 is stored as 5987. If no address is found, or the method is unknown, the value is
	 * returned unchanged.
	 */
	private static int encLicenseType(Context context, int licenseType, int method){
		int 	enLicenseType = licenseType;
		
			if(method == METHOD_MAC){//Using MAC address
				try{
					String uniqueID = getDeviceId(context);
				
					if (null != uniqueID){
						String[] tkns = uniqueID.split(":");
						int saltValueTemp = 0;
						for (int i = 0; i < tkns.length; i = i + 2)
							saltValueTemp += Integer.valueOf(tkns[i], 16);

						enLicenseType += saltValueTemp;
					}
				} catch (Exception ex) {
					Log.e(TAG,"LicenseTypeTool:: RegisterActivity"+ex);
				}
			}
			else if(method == METHOD_AID){//Using Android ID
				// Starting at 0 means any failure reading or parsing the Android ID yields 0
				// rather than the plain license type.
				enLicenseType = 0;
				try{
					String uniqueID = android.provider.Settings.Secure.getString(context.getContentResolver(),
				            Settings.Secure.ANDROID_ID);
					// Takes the last five hex digits. For a suffix of 0000d (13): 13%10=3,
					// 13%200=13, 13%3000=13, giving an offset of 3*13+13 = 52.
					long tempNumF = Long.parseLong(uniqueID.substring(uniqueID.length()-5), 16);
					int tempNumR1 = (int) tempNumF%10;
					int tempNumR2 = (int) tempNumF%200;					
					int tempNumR3 = (int) tempNumF%3000;					
					enLicenseType = licenseType + (tempNumR1*tempNumR2+tempNumR3);				
					}
				catch (Exception ex) { }
				}
		
		return enLicenseType;
	}


	/**
	 * Inverse of encLicenseType: it subtracts the same offset, so a value encoded with the same
	 * method on the same device decodes to the original type. Returns 0 when the identifier is
	 * unavailable or the method is unknown.
	 */
	private static int decLicenseType(Context context, int cipher, int method){
		int   deLicenseType = 0;
		
		if(method == METHOD_MAC){//Using MAC address
			try{
				
				String   uniqueID = getDeviceId(context);
				if (null != uniqueID){
					String[] tkns = uniqueID.split(":");
					int saltValueTemp = 0;
					for (int i = 0; i < tkns.length; i = i + 2)
						saltValueTemp += Integer.valueOf(tkns[i], 16);
					deLicenseType = cipher - saltValueTemp;
				}
			} catch (Exception ex) {
				Log.e(TAG,"LicenseTypeTool:: RegisterActivity"+ex);
			}
		}
		else if(method == METHOD_AID){//Using Android ID
			try{
				String uniqueID = android.provider.Settings.Secure.getString(context.getContentResolver(),
			            Settings.Secure.ANDROID_ID);
				long tempNumF = Long.parseLong(uniqueID.substring(uniqueID.length()-5), 16);
				int tempNumR1 = (int) tempNumF%10;
				int tempNumR2 = (int) tempNumF%200;
				int tempNumR3 = (int) tempNumF%3000;
				deLicenseType = cipher - (tempNumR1*tempNumR2+tempNumR3);}			
			
			catch (Exception ex) { }
			}
		
		return deLicenseType;
	}
	

	/**
	 * When cipherType is absent, the default is 5885 encoded for this device, which decodes back
	 * to 5885, the value RegistrationManager calls NOT_LICENSED.
	 */
	public static int getLicenseType(Context context, String cipherType, int method){
		SharedPreferences mySharePreference = (SharedPreferences) PreferenceManager.getDefaultSharedPreferences(context);
		int licenseType = mySharePreference.getInt(cipherType, encLicenseType(context, 5885, method));
        return decLicenseType(context, licenseType, method);
	}
	
	/**
	 * Passes if either record matches, so a changed or unreadable MAC address or Android ID alone
	 * does not fail the check.
	 */
	public static boolean verifyLicenseType(Context context, int key){ //Verify both MAC and Android ID records
		return (getLicenseType(context, "LicenseType", 0) == key) || (getLicenseType(context, "LicenseType-LTA", 1) == key);
	}
	
	public static boolean verifyLicenseType2(Context context, int key){
		return (getLicenseType(context, "LicenseType2", 0) == key) || (getLicenseType(context, "LicenseType2-LTA", 1) == key);
	}
	
	public static void saveResult(Context context, String keySN,String strSN, String keyLicenseType, int valueLicenseType){
		if ((mySharePreference == null)||(editor == null))
        {
			mySharePreference = (SharedPreferences) PreferenceManager.getDefaultSharedPreferences(context);
			editor = mySharePreference.edit();
        }
		editor.putString(keySN, strSN);
		// Both encodings are written so either identifier can later confirm the license; the -LTA
		// suffix must match what the verify methods read.
		editor.putInt(keyLicenseType, encLicenseType(context, valueLicenseType,METHOD_MAC)); //[MAC]
		editor.putInt(keyLicenseType+"-LTA", encLicenseType(context, valueLicenseType,METHOD_AID)); //[Android ID]
		editor.commit();		
	}
	
	public static String getSN(Context context){
		if ((mySharePreference == null)||(editor == null)){
			mySharePreference = (SharedPreferences) PreferenceManager.getDefaultSharedPreferences(context);
	    }
		return mySharePreference.getString("SN", "").toString();
	}
	
	public static String getSN2(Context context){
		if ((mySharePreference == null)||(editor == null)){
			mySharePreference = (SharedPreferences) PreferenceManager.getDefaultSharedPreferences(context);
	    }
		return mySharePreference.getString("SN2", "").toString();
	}
	
	/**
	 * Returns the MAC address as text, or null when none is found. With ID_WLAN it asks
	 * WifiManager first, which needs a connected network, then falls back to the sysfs files. With
	 * ID_ETH it reads sysfs first, eth0 before wlan0, then falls back to WifiManager.
	 */
	public static String getDeviceId(Context context) {
		String id = null;
		WifiManager wifiMan = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );

		boolean bGetIdOK = false;
		try{
			if(idPriority == ID_WLAN){
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				if(wifiInfo.getNetworkId() != -1){
					id = wifiInfo.getMacAddress();
					
					if(id.length() > 0){
						bGetIdOK = true;
					}else{
						if(Define.mDebugLog)
							Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
					}
				}else{
					if(Define.mDebugLog)
						Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
				}
				
				if(!bGetIdOK){				
					String[] macPath={
							"/sys/class/net/wlan0/address", //Preferred, WIFI
							"/sys/class/net/eth0/address" //Ethernet
							
					};				

					File macFile = null;
					boolean bExist = false;
					
					for(int i = 0; i < macPath.length; i++){
						macFile = new File(macPath[i]);
						if( macFile.exists() ){
							bExist = true;
				    	    break;
						}
					}
					

					if( bExist ){	
						FileReader fr = new FileReader(macFile);
						// 17 characters cover six colon-separated octets, so the trailing newline
						// of the file is not read.
						char macAddr[] = new char[17];
						fr.read(macAddr, 0, 17);
						id = new String(macAddr);
						fr.close();
						bGetIdOK = true;
					}
				}
			}else if(idPriority == ID_ETH){
				String[] macPath={					
						"/sys/class/net/eth0/address", //Ethernet
						"/sys/class/net/wlan0/address", //Preferred, WIFI
				};	
		
				File macFile = null;
				boolean bExist = false;
				for(int i = 0; i < macPath.length; i++){
					macFile = new File(macPath[i]);
					if( macFile.exists() ){
						bExist = true;
			    	    break;
					}
				}
			
				if( bExist ){	
					FileReader fr = new FileReader(macFile);
					char macAddr[] = new char[17];
					fr.read(macAddr, 0, 17);
					id = new String(macAddr);
					fr.close();
					bGetIdOK = true;
				}
				
				if(!bGetIdOK){					
					WifiInfo wifiInfo = wifiMan.getConnectionInfo();
					if(wifiInfo.getNetworkId() != -1){
						id = wifiInfo.getMacAddress();
						
						if(id.length() > 0){
							bGetIdOK = true;
						}else{
							if(Define.mDebugLog)
								Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
						}
					}else{
						if(Define.mDebugLog)
							Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
					}
				}
			}
			
			if(!bGetIdOK){
				if(Define.mDebugLog)
					Log.e(TAG, "LicenseTypeTool:: Can not get device Id. Failed to register/deregister.");
				
				return null;
			}
	
        }catch (Exception e) {
            Log.e( TAG, "LicenseTypeTool:: "+e );
        }
		
		return id;
	}
	
	public static void removeLicenseRecord(Context context){
		if ((mySharePreference == null)||(editor == null))
        {
			mySharePreference = (SharedPreferences) PreferenceManager.getDefaultSharedPreferences(context);
			editor = mySharePreference.edit();
        }
		// Only the LicenseType entries and SN are removed; LicenseType2 and SN2 are left in place.
		editor.remove("LicenseType");
		editor.remove("LicenseType-LTA");
		editor.remove("SN");
		editor.commit();
	}
}
