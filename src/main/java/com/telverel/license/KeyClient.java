/*
 * Checks a 31-byte key serial locally, then registers, deregisters or looks it up with a key
 * server over TCP, using bar-separated frames ("head|length|payload|") whose payloads are
 * RC4-encrypted. startConn must run first: it starts the reader thread and sends a greeting
 * encrypted with the fixed RC4 key, and the server's "list" reply supplies the session key that
 * later requests use. Each request writes one frame and then polls a flag every 100 ms for up to
 * 10 seconds. On the reader thread, dispatchData sets Ret and mes and clears that flag. Callers
 * read the returned int and then getMessage for the text.
 */
package com.telverel.license;

import android.util.Log;

import com.telverel.receiverutil.Define;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class KeyClient
{
	private static final String AWIND_KEY_SERVER_IP = "keyserver.example";
	private static final int AWIND_KEY_SERVER_PORT	= 8000;
	private static final String KEY_CLIENT_OS_TYPE	= "AD";
	private static final String KEY_CLIENT_RC4_KEY	= "RC4_KEY_PLACEHOLDER";
	/**
	 * Used both as the socket connect timeout and as the limit of every polling wait below.
	 */
	private static final int timeoutInMs			= 10000;
	/**
	 * Last error or status text, set by the checks, the timeouts and dispatchData; getMessage
	 * returns it.
	 */
	String 		   		mes;
	/**
	 * Keeps the reader loop in netWorkThreadFun running; close sets it false to end that loop.
	 */
	boolean 	   		keep = false;
	Socket 		   		sc;
	BufferedOutputStream	os;
	BufferedInputStream   	is;
	NetWorkThread		netThread	= null;
	/**
	 * key starts empty and becomes the session key when a "list" reply arrives; Register,
	 * unRegister and FindMyKey encrypt with it.
	 */
	String  			host, OSType="", RC4Key="", PType="", key = "", mail = "noemail@mail.example", UUID ="", companyID="";
	byte[]	serialNumber = null;
	int					port;
	/**
	 * Wait flags shared with the reader thread: a request sets one true and spins until
	 * dispatchData or close clears it.
	 */
	boolean registerFlag = true, checkRanKeyFlag = true;
	/**
	 * Result code shared by both threads: 0 success, 1 failure or timeout, 2 server "confirm", 3
	 * over the install limit.
	 */
	int Ret = 0;
	String LogTag = Define.szLog;

	public KeyClient(String host, int port, String SN, String mail, String UUID, String OSType, String RC4Key, String PType, String CID) throws IOException
	{
		if(Define.mDebugLog == true)
		{
			Log.v(LogTag, "KeyClient keyserver = " + host+ ":"+port + " mail = " + mail + " UUID = "+UUID);
		}
		
		this.host = host;
		this.port = port;	
		// The bytes use the platform default charset, so verifyKey's length and dash checks count
		// bytes, not characters.
		this.serialNumber = SN.getBytes();
		this.UUID = UUID;
		this.mail = mail;
		this.OSType = OSType;
		this.RC4Key = RC4Key;
		this.PType = PType;
		this.companyID = CID;
		
		sc = new Socket();
		// Connects with a 10 second timeout; failure throws IOException out of the constructor, so
		// no half-open object is returned.
		sc.connect(new InetSocketAddress(host, port), timeoutInMs);
		os = new BufferedOutputStream(sc.getOutputStream());
		is = new BufferedInputStream(sc.getInputStream());
	}
	
	/**
	 * Opens no socket, so only the local checks such as verifyKey can be used; the network methods
	 * would fail on the null os.
	 */
	public KeyClient(String SN, String OSType, String RC4Key, String PType, String CID)
	{
		this.serialNumber = SN.getBytes();
		this.OSType = OSType;
		this.RC4Key = RC4Key;
		this.PType = PType;
		this.companyID = CID;
	}

	
	public static String getDefaultKeyServerIP()
	{
		// A system property overrides the built-in host; without it the constant is returned.
		return System.getProperty("receiver.keyserver.host", AWIND_KEY_SERVER_IP);
	}
	public static int getDefaultKeyServerPort()
	{
		return Integer.getInteger("receiver.keyserver.port", AWIND_KEY_SERVER_PORT);
	}
	public static String getDefaultOSType()
	{
		return KEY_CLIENT_OS_TYPE;
	}
	public static String getDefaultRC4Key()
	{
		return KEY_CLIENT_RC4_KEY;
	}

	
	public int startConn() throws IOException
	{
		if (Define.mDebugLog == true) {
			Log.v(LogTag, "KeyClient startConn ");
		}
		// The reader must be running before the greeting is sent, or the "list" reply that ends
		// the wait below would never be handled.
		netThread = new NetWorkThread();
		netThread.start();
		
		String helloawind = "helloawind";
		byte [] helloencode = RC4(helloawind.getBytes(), RC4Key);
		Ret = 0;
		
		/* Command Length| */
		String command = "conn|"+(helloawind.getBytes()).length+"|";
		
		// 19 bytes is "conn|10|" (8) plus the 10 encrypted greeting bytes plus the closing bar
		// (1).
		ByteBuffer bb = ByteBuffer.allocate(19);
		bb.put (command.getBytes ());
		bb.put (helloencode);
		bb.put ("|".getBytes());
		try
		{
			os.write (bb.array ());
			os.flush ();
			checkRanKeyFlag = true;
			long start = System.currentTimeMillis();
			// dispatchData clears checkRanKeyFlag and sets Ret from the reply's checksum; if
			// nothing arrives within 10 s, Ret becomes 1 with a timeout message.
			while(checkRanKeyFlag){
				if(System.currentTimeMillis()-start > timeoutInMs){
					mes = "Timeout when connction.";
					Ret = 1;
					break;
				}
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			// Any write or sleep error is only printed, and the current Ret is returned.
			System.out.println ("Wrtie Data Error " + e);
		}
		return Ret;
	}

	public static String base64Decode(String DecodeStr)
	{
		return (new String(android.util.Base64.decode(DecodeStr, android.util.Base64.DEFAULT)));
	}

	public void close()
	{
		System.out.println ("KeyClient Close");
		try
		{
			if (sc != null)
				sc.close ();
		}
		catch (IOException ex)
		{
		}
		try
		{
			if (is != null)
				is.close ();
		}
		catch (IOException ex)
		{
		}
		try
		{
			if (os != null)
				os.close ();
		}
		catch (IOException ex)
		{
		}
		// Clearing the flags also releases any request still polling, which then returns whatever
		// Ret already holds.
		sc = null;
		is = null;
		os = null;
		keep = false;
		registerFlag = false;
		checkRanKeyFlag = false;
	}

	public int Register (boolean bForce) throws IOException
	{
		if (Define.mDebugLog == true) {
			Log.v(LogTag, "KeyClient register "+bForce);
		}
		Ret = 0;
		// The serial is checked locally first; a failed check returns 1 with mes already set by
		// verifyKey or checkPOC, and nothing is sent.
		if (verifyKey ())
		{
			String registerInformation;
			String szAct;
			if (bForce == true)
			{
				szAct = "TRUE";
			}
			else
			{
				szAct = "FALSE";
			}

			// Payload is "serial,mail,UUID,,TRUE" or "...,,FALSE". The empty fourth field is kept
			// so the server sees five comma fields.
			registerInformation = new String (serialNumber) + "," + mail + "," + UUID + ",," + szAct;
			byte[] RC4Data = RC4(registerInformation.getBytes (), key);
			int len = RC4Data.length;

			// The 12 reserved bytes fit "private|" plus a three-digit length and its bar: len 100
			// gives 8 + 3 + 1.
			ByteBuffer bb = ByteBuffer.allocate (len + 12 + 1);
			String prefix = new String ("private|" + len + "|");
			bb.put (prefix.getBytes ());
			bb.put (RC4Data);
			bb.put ("|".getBytes ());

			String s = new String ("private|" + len
					+ "|" + RC4Data);
			os.write (bb.array ());
			os.flush ();
			registerFlag = true;
			long start = System.currentTimeMillis();
			// Ends when the reply's handler in dispatchData clears registerFlag, or after 10 s
			// with Ret 1.
			while(registerFlag){
				try {
					if(System.currentTimeMillis()-start > timeoutInMs){
						mes = "Timeout when register.";
						Ret = 1;
						break;
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			Ret = 1;
		}
		return Ret;
	}
	
	public int unRegister () throws IOException
	{
		if (Define.mDebugLog == true) {
			Log.v(LogTag, "KeyClient unregister ");
		}
		Ret = 0;
		if (verifyKey ())
		{
			String registerInformation = new String (serialNumber) + "," + mail + "," + UUID;
			byte[] RC4Data = RC4(registerInformation.getBytes (), key);
			int len = RC4Data.length;

			// 6 + 3 fits "deac|" (5) plus a three-digit length and the bar after it (3 + 1).
			ByteBuffer bb = ByteBuffer.allocate (6 + (3) + len + (1));
			String prefix = new String ("deac|" + len + "|");
			bb.put (prefix.getBytes ());
			bb.put (RC4Data);
			bb.put ("|".getBytes ());

			os.write (bb.array ());
			os.flush ();
			registerFlag = true;
			long start = System.currentTimeMillis();
			while(registerFlag){
				try {
					if(System.currentTimeMillis()-start > timeoutInMs){
						mes = "Timeout when deregister.";
						Ret = 1;
						break;
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			Ret = 1;
		}

		return Ret;
	}
	
	/**
	 * Skips verifyKey and sends no serial or UUID, only the mail address, under the "private"
	 * head. It relies on key having been set by an earlier startConn.
	 */
	public int FindMyKey () throws IOException
	{
		if (Define.mDebugLog == true) {
			Log.v(LogTag, "KeyClient FindMyKey");
		}
		Ret = 0;
		String szAct = "FALSE";
		// With mail "a@b", the plaintext is ",a@b,,,FALSE".
		String registerInformation = "," + mail + ",,," + szAct;
		byte[] RC4Data = RC4(registerInformation.getBytes (), key);
		int len = RC4Data.length;

		ByteBuffer bb = ByteBuffer.allocate (len + 12 + 1);
		String prefix = new String ("private|" + len + "|");
		bb.put (prefix.getBytes ());
		bb.put (RC4Data);
		bb.put ("|".getBytes ());

		String s = new String ("private|" + len
				+ "|" + RC4Data);
		os.write (bb.array ());
		os.flush ();
		registerFlag = true;
		long start = System.currentTimeMillis();
		while(registerFlag){
			try {
				if(System.currentTimeMillis()-start > timeoutInMs){
					mes = "Timeout when find key.";
					Ret = 1;
					break;
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return Ret;
	}

	public String getMessage()
	{
		return mes;
	}

	/**
	 * Runs on the reader thread and treats each read as one whole frame. Example: "private|7|<7
	 * encrypted bytes>|" gives head "private", length 7 and the encrypted content.
	 */
	protected void dispatchData (byte[] recData, int len)
	{
		Vector temp = splittoByte (recData, len, '|');
		if (Define.mDebugLog == true) {
			Log.v(LogTag, "KeyClient receive command!");
		}
		String head = new String ((byte[]) temp.firstElement ());
		temp.removeElementAt (0);
		int length = Integer.valueOf (new String ((byte[]) temp.firstElement ()));
		temp.removeElementAt (0);
		byte[] content = (byte[]) temp.get (0);
		temp.removeElementAt (0);
		
		if (Define.mDebugLog == true) {
			Log.v(LogTag, "head = "+head+" length = "+length+" content = "+content);
		}
		if (head.equals ("list"))
		{
			if (Define.mDebugLog == true) {
				Log.v(LogTag, "KeyClient get list head");
			}
			try
			{
				// The "list" payload is decrypted with the fixed RC4 key. The result becomes the
				// session key, and it is accepted only if checkSum passes.
				key = new String (RC4 (content, RC4Key));
				if (checkSum (key.getBytes ()) == true)
				{
					Ret = 0;
				}
				else
				{
					Ret = 1;
					mes = "Failed in initial authentication.";
				}
				checkRanKeyFlag = false;
			}
			catch (Exception e)
			{
				System.out.println ("KeyClient decode Error " + e);
			}
		}
		else if (head.equals ("private"))
		{
			if (Define.mDebugLog == true) {
				Log.v(LogTag, "KeyClient get private head");
			}
			String response = new String (RC4 (content, key));
			if (Define.mDebugLog == true) {
				Log.v(LogTag, "KeyClient get private head content = "+ content);
			}
			// "private" replies map to 0 on success, 2 on confirm, 3 on over-limit and 1
			// otherwise. The length check only changes which failure text is set.
			if (response.equals ("success"))
			{
				Ret = 0;
			}
			else if (response.equals ("confirm"))
			{
				Ret = 2;
				mes = "server return confirm.";
			}
			else if (response.equals ("fail"))
			{
				Ret = 1;
				mes = "Failed in authentication.";
			}
			else if (response.equals ("three"))
			{
				Ret = 3;
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			}
			else if (response.equals ("invalid"))
			{
				Ret = 1;
				mes = "Invalid key.";
			}
			else if (length != response.length ())
			{
				Ret = 1;
				mes = "Response is not correct, please try again.";
			}
			else
			{
				Ret = 1;
				mes = "Other error.";
			}
			// Releases the Register or FindMyKey call that is polling on registerFlag.
			registerFlag = false;
		}
		else if (head.equals ("deac"))
		{
			String response = new String (RC4 (content, key));
			if (response.equals ("success"))
			{
				Ret = 0;
			}
			else if (response.equals ("fail"))
			{
				Ret = 1;
				mes = "Failed in authentication.";
			}
			else if (response.equals ("three"))
			{
				// Unlike the "private" branch, an over-limit reply here returns 1, not 3.
				Ret = 1;
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			}
			else if (response.equals ("invalid"))
			{
				Ret = 1;
				mes = "Invalid key.";
			}
			else if (length != response.length ())
			{
				Ret = 1;
				mes = "Response is not correct, please try again.";
			}
			else
			{
				Ret = 1;
				mes = "Other error.";
			}
			registerFlag = false;
		}
		else
		{
			Log.e (LogTag, "KeyClient get nuKnow head");
		}
		if (Define.mDebugLog == true) {
			Log.v(Define.szLog, "dispatchData::me = "+mes);
		}
	}

	protected void netWorkThreadFun()
	{
		byte[] recData = new byte[256];
		keep = true;
		while (keep)
		{
			try
			{
				// A read of -1 at end of stream falls through to the 10 ms sleep, and the loop
				// keeps going until keep is cleared.
				int len = is.read (recData);
				if (len > 0)
				{
					dispatchData (recData, len);
				}
				else
				{
					try
					{
						Thread.sleep (10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace ();
					}
				}
			}
			catch (Exception e)
			{
				Log.e (LogTag, "KeyClient netWorkThread Error " + e);
				// close sets keep false, which ends this loop, and clears both wait flags, so a
				// pending request stops waiting.
				close ();
			}
		}
	}

	class NetWorkThread extends Thread
	{
		public void run ()
		{
			netWorkThreadFun ();
		}
	}

	public boolean verifyKey ()
	{
		boolean valid = false;
		if (Define.mDebugLog == true) {
			Log.v(LogTag, "KeyClient verifyKey ");
		}
		byte[] tempVerify = new byte[12];
		// The expected layout is 31 bytes with dashes at 4, 9, 14 and 19. That gives groups at
		// 0-3, 5-8, 10-13, 15-18 and 20-30.
		if (serialNumber.length != 31)
		{
			mes = "The key length is not correct.";
			if (Define.mDebugLog == true) {
				Log.v(LogTag, "KeyClient verifyKey mes = "+mes);
			}
		}
		else
		{
			if ( (serialNumber[4] == '-') && (serialNumber[9] == '-') && (serialNumber[14] == '-') &&
					(serialNumber[19] == '-') )
			{
				if (checkPOC ())
				{
					// The three inner 4-byte groups (5-8, 10-13, 15-18) are joined into 12 bytes
					// for the checksum test.
					System.arraycopy (serialNumber, 5, tempVerify, 0, 4);
					System.arraycopy (serialNumber, 10, tempVerify, 4, 4);
					System.arraycopy (serialNumber, 15, tempVerify, 8, 4);
					if (checkSum (tempVerify))
					{
						valid = true;
					}
				}
			}
			else
			{
				mes = "The key format is not correct.";
				if (Define.mDebugLog == true) {
					Log.v(LogTag, "KeyClient verifyKey mes = "+mes);
				}
			}
		}
		return valid;
	}

	protected boolean checkPOC ()
	{
		boolean valid = false;
		byte[] temp = new byte[8];
		// The first 4 and last 4 bytes form 8 base64 characters, which decode to 6 bytes. These
		// split into three 2-character codes that must match PType, OSType and companyID in that
		// order.
		System.arraycopy (serialNumber, 0, temp, 0, 4);
		System.arraycopy (serialNumber, 27, temp, 4, 4);
		String DecodeStr = base64Decode (new String (temp));
		String PID = DecodeStr.substring (0, 2);
		String OSID = DecodeStr.substring (2, 4);
		String CUSID = DecodeStr.substring (4, 6);
		if (PID.equals(PType) == false)
		{
			mes = "The key is not correct. (PID)";
			if (Define.mDebugLog == true) {
				Log.v(LogTag, "PID is not correct");
			}
		}
		else if (OSID.equals(OSType) == false)
		{
			mes = "The key is not correct. (OSID)";
			if (Define.mDebugLog == true) {
				Log.v(LogTag, "OSID is not correct");
			}
		}
		else if (CUSID.equals(companyID) == false)
		{
			mes = "The key is not correct. (CUSID)";
			if (Define.mDebugLog == true) {
				Log.v(LogTag, "CUSID is not correct");
			}
		}
		else
		{
			valid = true;
		}
		return valid;
	}

	protected boolean checkSerialNum ()
	{
		// Always true; no serial check is made here.
		return true;
	}

	protected boolean checkSum (byte[] keybyte)
	{
		boolean valid = true;
		int count = 0;
		for (int i = 0; i < keybyte.length; i++)
		{
			// ASCII digits '0'-'9' add their numeric value, and every other byte adds its (signed)
			// byte value. The key passes when the total is a multiple of 88. Example: "X" adds 88
			// and passes; "44X" gives 4 + 4 + 88 = 96 and fails.
			if ( (keybyte[i] == 48) || (keybyte[i] == 49) || (keybyte[i] == 50) ||
					(keybyte[i] == 51) || (keybyte[i] == 52) || (keybyte[i] == 53) ||
					(keybyte[i] == 54) || (keybyte[i] == 55) || (keybyte[i] == 56) ||
					(keybyte[i] == 57))
			{
				count = count + Integer.valueOf (new String (keybyte, i, 1));
			}
			else
			{
				count = count + keybyte[i];
			}
		}
		if (count % 88 != 0)
		{
			valid = false;
		}
		return valid;
	}

	/**
	 * Splits at every '|' byte in the first len bytes. Any bytes after the last bar are dropped.
	 * "list|5|abcde|" with len 13 yields "list", "5" and "abcde".
	 */
	protected Vector splittoByte (byte[] data, int len, char token)
	{
		int index2 = 0;
		Vector vec_byte = new Vector ();
		for (int i = 0; i < len; i++)
		{
			if (data[i] == '|')
			{
				int index1 = index2;
				index2 = i;
				byte[] temp = new byte[index2 - index1];
				System.arraycopy (data, index1, temp, 0, index2 - index1);
				index2 = index2 + 1;
				vec_byte.add (temp);
			}
		}
		return vec_byte;
	}

	protected Vector split (String str, String token)
	{
		int index = 0;
		Vector vec_str = new Vector ();
		String splitStr = str;
		// Splits at each occurrence and skips one character past it: "a,b" with "," gives "a",
		// then "b", added when indexOf finds no more.
		while (index <= splitStr.length ())
		{
			index = splitStr.indexOf (token);
			if ( (index < 0) && (splitStr != ""))
			{
				vec_str.addElement (splitStr);
				break;
			}
			vec_str.addElement (splitStr.substring (0, index));
			splitStr = splitStr.substring (index + 1);
		}
		return vec_str;
	}
	
	
	// RC4 key scheduling
	private byte[] GetKey(byte[] pass, int kLen) {  
        byte[] mBox = new byte[kLen];  
        int i;  
        for (i = 0; i < kLen; i++) {  
            mBox[i] = (byte) i;  
        }  
        int j = 0;  
        for (i = 0; i < kLen; i++) {  
            j = (toInt(mBox[i]) + j + pass[i % pass.length]) % kLen;  
            byte temp = mBox[i];  
            mBox[i] = mBox[j];  
            mBox[j] = temp;  
        }  
        return mBox;  
    }  
	  
	/**
	 * RC4 XOR keystream: the same call with the same pass both encrypts and decrypts. The output
	 * has the input's length, and null input or pass returns null.
	 */
	public byte[] RC4(byte[] input, String pass) {  
	    if (input == null || pass == null)  
	        return null;  
	    byte[] output = new byte[input.length];  
	    byte[] mBox = GetKey(pass.getBytes(), 256);  
	    // 加密  
	    int i = 0;  
	    int j = 0;  
	    for (int offset = 0; offset < input.length; offset++) {  
	        i = (i + 1) % mBox.length;  
	        j = (j + toInt(mBox[i])) % mBox.length;  
	        byte temp = mBox[i];  
	        mBox[i] = mBox[j];  
	        mBox[j] = temp;  
	        byte a = input[offset];  
	        byte b = mBox[(toInt(mBox[i]) + toInt(mBox[j])) % mBox.length];  
	        output[offset] = (byte) (toInt(a) ^ toInt(b));  
	    }  
	    return output;  
	}  
	  
	private int toInt(byte b) {  
	    // Maps a signed byte to 0..255, so -1 becomes 255 and 127 stays 127.
	    return (b + 256) % 256;  
	}  
}
