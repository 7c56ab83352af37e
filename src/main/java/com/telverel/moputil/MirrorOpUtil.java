/*
 * Finds mirroring senders on the local network by UDP broadcast and asks a chosen one over TCP to
 * start sending to this receiver. Each public call only posts a message to a handler owned by a
 * private looper thread, so discovery, the TCP command and every listener callback run on that
 * thread, one at a time, in arrival order. A search broadcasts on each IPv4 NIC, gathers replies
 * into setIp as '$'-joined strings, parses them into a new SenderInfo list and publishes it
 * through mSenderList and onSearchDone. getInstance creates the thread, and release stops it and
 * clears the singleton.
 */
package com.telverel.moputil;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telverel.receiverutil.Define;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

// 對外的主Interface
public class MirrorOpUtil
{
	/**
	 * Message codes handled by the worker thread's handler.
	 */
	private static final int WHAT_START_SEARCH = 0x0;
	private static final int WHAT_STARTPLAYIMAGE_BY_SENDER_IP = 0x1;

	/**
	 * Set by the constructor and cleared by release, so getInstance after release builds a new
	 * instance and thread.
	 */
	private static MirrorOpUtil sMirrorOpUtil = null;
	
	String tag = Define.szLog;
	/**
	 * Replaced with a fresh set at each search, so replies from an earlier search never carry
	 * over.
	 */
	Set<String> setIp = null;
	/**
	 * Volatile so a caller on another thread sees the list most recently assigned by the worker
	 * thread.
	 */
	volatile ArrayList<SenderInfo> mSenderList = new ArrayList<SenderInfo>();
	/**
	 * Selects both the discovery payload and how each reply string is split into fields; only 1
	 * and 2 are handled.
	 */
	private int mopVersion = 2;

	/**
	 * Written by the worker thread under this object's monitor; while it is null, the public calls
	 * do nothing.
	 */
	Handler	mHandler			= null;

	OnSearchListener mOnSearchListener = null;
	OnPlayImageDoneListener mOnPlayImageDoneListener = null;

	private CustomThread mCustomThread = null;
	Context	mContext 	= null;
	
	private MirrorOpUtil(Context context)
	{
		mCustomThread = new CustomThread();
		mCustomThread.setName("MirrorOpUtil thread");
		mCustomThread.start();
		mContext = context;
		// Waits until the thread has made its handler, so no call made after this returns is lost.
		synchronized (this)
		{
			while (mHandler == null)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// On interrupt the wait ends early; mHandler may still be null, and the null
					// checks in the public calls then drop the request.
					break;
				}
			}
		}

		sMirrorOpUtil = this;
	}
	
	/**
	 * The context is used only by the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	static public MirrorOpUtil getInstance(Context context)
	{
		if(sMirrorOpUtil == null)
		{
			sMirrorOpUtil = new MirrorOpUtil(context);
		}
		return sMirrorOpUtil;
	}

	/**
	 * Returns at once; the result arrives later through OnSearchListener on the worker thread.
	 */
	public void startSearchSender()
	{
		Log.d(Define.szLog, "MirrorOpUtil:: startSearchSender");
		if(mHandler != null)
		{
			mHandler.sendEmptyMessage(WHAT_START_SEARCH);
		}
	}

	public void setOnSearchDoneListener(OnSearchListener listener)
	{
		mOnSearchListener = listener;
	}

	public void setOnPlayImageDoneListener(OnPlayImageDoneListener listener)
	{
		mOnPlayImageDoneListener = listener;
    }

	/**
	 * An empty or null passCode sends the command without the "|passCode" suffix; the outcome is
	 * reported through OnPlayImageDoneListener.
	 */
	public void startPlayImageBySenderIP(String selectedIP, String deviceName, String selectedNicIP, String passCode)
	{
		Log.i(tag, "MirrorOpUtil:: Receiver ready. Start to launch sender in the other side.");	
		if(mHandler == null)
		{
			return;
		}
		
		Message msg = mHandler.obtainMessage(WHAT_STARTPLAYIMAGE_BY_SENDER_IP);

		Bundle bundle = new Bundle();
		bundle.putString("ip", selectedIP);
		bundle.putString("nicip", selectedNicIP);
		bundle.putString("passcode", passCode);
		bundle.putString("device_name", deviceName);

		msg.setData(bundle);
		msg.sendToTarget();		
	}

	/**
	 * Before the first search completes this is the initial empty list.
	 */
	public ArrayList<SenderInfo> getSenderList()
	{
		return mSenderList;
	}

	class CustomThread extends Thread
	{
		/**
		 * Stopping the looper ends run, so messages still queued are not handled.
		 */
		public void quit()
		{
			if(mHandler != null)
			{
				mHandler.getLooper().quit();
			}
		}		
		
        @Override
        public void run()
        {
            Looper.prepare();

            // The handler is created after Looper.prepare on this thread, so every message and
            // listener callback runs here, not on the UI thread. The constructor waits for it.
            Handler handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                	Bundle data = msg.getData();
                    switch (msg.what)
                    {
                    	case WHAT_START_SEARCH:
                    		Log.w(Define.szLog, "MirrorOpUtil:: WHAT_START_SEARCH");		
                    		searchDeviceThread();   
                    		break;
                    	
            	        case WHAT_STARTPLAYIMAGE_BY_SENDER_IP:
            	        {
            	        	String ret = null;
            	        	String deviceName = "";
            	        	try
						    {
			               		String selectedIP 		= data.getString("ip");
			               		String selectedNicIP	= data.getString("nicip");
			               		String passCode 		= data.getString("passcode");
			               		deviceName = data.getString("device_name");
			               		String command = null;

                            if(passCode != null && passCode.length() > 0)
                            {
            	        		command = "STARTSECUREDSENDER" + selectedNicIP + "|" + passCode;
                            }

                            else
            	        	{
                            	command = "STARTSECUREDSENDER" + selectedNicIP;
            	        	}
                		
							// Blocks this worker thread for up to about 5 s to connect plus about
							// 10 s of polling, so a search posted meanwhile waits.
							ret = SendCommand(selectedIP, 18765, command);
							if (ret.equals("OK"))
							{
								Log.i(tag, "MirrorOpUtil:: Start mirroropservice sender successfully.");
							}
							
							if (mOnPlayImageDoneListener != null)
								mOnPlayImageDoneListener.onStartPlayImageDone(ret, deviceName);							
				        } 
						catch (IOException e) 
						{
							// Any failure, including a null IP in the bundle, is reported as
							// "FAIL" with whatever device name was read so far.
							if (mOnPlayImageDoneListener != null)
								mOnPlayImageDoneListener.onStartPlayImageDone("FAIL", deviceName);
						} 
		        		catch (InterruptedException e) 
		        		{
		        			if (mOnPlayImageDoneListener != null)
		        				mOnPlayImageDoneListener.onStartPlayImageDone("FAIL", deviceName);
						} 
		        		catch (Exception e)
		        		{
		        			if (mOnPlayImageDoneListener != null)
		        				mOnPlayImageDoneListener.onStartPlayImageDone("FAIL", deviceName);
		        		}
            	        	
         	            break;
            	        }
                    }
                    
        		}
            };
            synchronized (MirrorOpUtil.this)
            {
            	mHandler = handler;
            	MirrorOpUtil.this.notifyAll();
            }
            Looper.loop();
        }
    }

	/**
	 * Sends command once and returns the first chunk of the reply (at most 32 bytes), or "FAIL" if
	 * nothing arrives in time.
	 */
	private String SendCommand(String serverIP, int serverPort, String command) throws IOException, InterruptedException
	{
		String ret = "";
		Socket client = new Socket();
		try
		{
			InetSocketAddress isa = new InetSocketAddress(serverIP, serverPort);
			// Fails with an IOException if the connection takes longer than 5000 ms.
			client.connect(isa, 5000);
			BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());
			BufferedInputStream in = new BufferedInputStream(client.getInputStream());

			out.write(command.getBytes());
			out.flush();

			// Poll for a reply every 100 ms, giving up after 100 tries
			int retryCount = 0;
			int retLen = 0;
			int readlength = 0;
			while(true)
			{
				// available() is polled, not a blocking read, so the wait is bounded by the retry
				// count below.
				retLen = in.available();
				if(retLen > 0)
				{
					byte[] b = new byte[32];
					// Only one read is made, so a reply longer than 32 bytes or split across
					// packets is cut to what is buffered now.
					readlength = in.read(b, 0, Math.min(retLen, b.length));

					ret += new String(b, 0, readlength);
					Log.i(tag, "MirrorOpUtil ret: " + ret);
					break;
				}
				else
				{
					retryCount++;
					// 100 tries of 100 ms sleep give about 10 s before "FAIL".
					if(retryCount == 100)
					{
						Log.w(tag, "MirrorOpUtil:: Receive nothing and timeout");
						ret = "FAIL";
						break;
					}
					TimeUnit.MILLISECONDS.sleep(100);
				}
			}

			out.close();
			in.close();
		}
		finally
		{
			// Also on the exception paths; closing the socket closes its streams.
			client.close();
		}

		return ret;
	}

	// Broadcasts a discovery message on every IPv4 NIC and collects the replies as "ip$[name$]nicIP"
	private Set<String> deviceDiscover(int version, int port, int timeoutMilli, Set<String> setIp) throws IOException
	{
		String[] szIP = new String[10];
		int numNIC = getAvailableNICAddress(szIP);

		// Splits the timeout, in whole seconds, over the NICs and rounds up: 5000 ms and 2 NICs
		// give 5/2 = 2 plus 1 for the remainder, so 3 tries per NIC. With no IPv4 NIC this divides
		// by zero and the ArithmeticException reaches searchDeviceThread's onSearchError.
		int maxTryTime = (timeoutMilli/1000/numNIC)+((timeoutMilli/1000%numNIC)!=0?1:0);
		for(int nicIndex=0; nicIndex<numNIC; nicIndex++)
		{
			for(int tryTime=0; tryTime<maxTryTime; tryTime++)
			{
				// A new socket on local port 14448, bound to this NIC's address, is made for every
				// try and closed at its end, so the broadcast leaves through that interface.
				DatagramSocket socket = new DatagramSocket(14448, InetAddress.getByName(szIP[nicIndex]));
				socket.setBroadcast(true);
				int rcvBufSize = socket.getReceiveBufferSize();
				Log.i(tag, "MirrorOpUtil rcvBufSize = "+rcvBufSize);
			
				// The target can be overridden with the system property; otherwise it is the
				// limited broadcast address.
				InetAddress serverIP = InetAddress.getByName(System.getProperty("receiver.broadcast.address", "255.255.255.255"));
				DatagramPacket out = null;
				byte[] outData = null;
				// Any other version sends nothing and leaves the tries for this NIC.
				if(version == 1)
					outData = ("MOP").getBytes();
				else if(version == 2)
					outData = ("MOPV2").getBytes();
				else
					break;
					
				out = new DatagramPacket(outData, outData.length, serverIP, port);
				try
				{
					socket.send(out);
				}
				catch(Exception e)
				{
					socket.close();
					break;
				}
			
				// Collects up to 30 replies per broadcast; each receive waits at most 1 s, and the
				// first timeout ends this try.
				for(int i=0; i<30; i++)
				{
					try
					{
						byte[] inData = new byte[128];
						DatagramPacket in = new DatagramPacket(inData, inData.length);
						socket.setSoTimeout(1000);
						socket.receive(in);
						String s = new String(in.getData(), 0, in.getLength());
						Log.d(tag, "MirrorOpUtil Got UDP back: " + s);
						// A version 1 reply carries the sender IP after the "MOPBACK" prefix,
						// giving "ip$nicIP".
						if((version == 1) && (s.startsWith("MOPBACK")))
						{
							String ip = s.substring("MOPBACK".length());	
							Log.d(tag, "MirrorOpUtil Got MOP IP = "+ip);
							setIp.add(ip+"$"+szIP[nicIndex]);
						}
						else if((version == 2) && (s.startsWith("MOP2BACK")))
						{
							// Version 2 takes the IP from the packet source and the name from the
							// second ';' field, giving "ip$name$nicIP"; replies with no second
							// field are dropped.
							String ip = in.getAddress().getHostAddress();
							String[] data = s.split(";");
							Log.d(tag, "MirrorOpUtil Got MOP IP = "+ip);
							if(data.length > 1)
							{
								setIp.add(ip+"$"+data[1]+"$"+szIP[nicIndex]);
							}
						}
					}
					catch (SocketTimeoutException e)
					{
						e.printStackTrace();
						break;
					}
					catch (IOException e)
					{
						socket.close();
						throw e;
					}
				}
				socket.close();
			}
		}
		// Being a set, a sender answering several tries or NICs is kept once per distinct string.
		return setIp;
	}

	private void searchDeviceThread()
	{
		try
		{
			if (mOnSearchListener != null) mOnSearchListener.onSearch();

			Log.v(tag, "MirrorOpUtil:: SearchingDeviceThread start...");
			// Discovery uses UDP port 18676 and a 5000 ms budget spread over the NICs.
			setIp = new HashSet<String>();
			deviceDiscover(mopVersion, 18676, 5000, setIp);	

			Iterator<String> it = setIp.iterator();
			// A new list is filled on the worker thread and then replaces the old one, which is never
			// changed again, so a list from getSenderList or onSearchDone is safe to read on any thread.
			ArrayList<SenderInfo> senderList = new ArrayList<SenderInfo>();
			while(it.hasNext())
			{
				final String s = it.next();
				// Fields follow the order written by deviceDiscover: IP, then name for version 2,
				// then the local NIC address.
				final String[] currentSenderData = s.split("\\$");
			
				SenderInfo senderInfo = new SenderInfo();
				if(mopVersion == 1)
				{
					senderInfo.setIP(currentSenderData[0]);
					senderInfo.setNicIP(currentSenderData[1]);
				}
				else if(mopVersion == 2)
				{
					senderInfo.setIP(currentSenderData[0]);
					senderInfo.setDeviceName(currentSenderData[1]);
					senderInfo.setNicIP(currentSenderData[2]);
				}
				senderList.add(senderInfo);
			}
			mSenderList = senderList;

			if (mOnSearchListener != null)
				mOnSearchListener.onSearchDone(mSenderList);
		}
		catch(Exception e)
		{
			Log.e(tag, "MirrorOpUtil:: ", e);
			if (mOnSearchListener != null)
				mOnSearchListener.onSearchError();
		}
	}

	// Fills szIP with the non-loopback IPv4 addresses and returns how many were found
	private int getAvailableNICAddress(String[] szIP)
	{
		int addressCount = 0;
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				Log.d(tag, "MirrorOpUtil:: Found NIC = "+intf.getName());
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress())
					{
						Log.d(tag, "MirrorOpUtil:: Found non-loopback address = "+inetAddress.getHostAddress());
						// Addresses containing ':' are IPv6 and are skipped, so only IPv4
						// addresses fill szIP.
						if(inetAddress.getHostAddress().indexOf(":") == -1)
						{
							szIP[addressCount] = inetAddress.getHostAddress();
							addressCount++;
						}
					}
				}
			}
			return addressCount;
		}
		catch (SocketException ex)
		{
			// The addresses found before the failure are still counted and used.
			Log.e(tag, "MirrorOpUtil:: ", ex);
		}
		return addressCount;
	}

	public interface OnSearchListener
	{
		public void onSearch();
		public void onSearchDone(ArrayList<SenderInfo> SenderList);
		public void onSearchError();
	}
	public interface OnPlayImageDoneListener
	{
		public void onStartPlayImageDone(String ret, String deviceName);
	}

	/**
	 * Stops the worker thread and drops the handler so later calls on this instance do nothing.
	 */
	public void release()
	{
		if(mCustomThread != null)
		{
			mCustomThread.quit();
		}
		mCustomThread = null;
		mHandler = null;
		// Clears the singleton only if it still points here, so getInstance creates a new instance
		// and thread next time.
		if(sMirrorOpUtil == this)
		{
			sMirrorOpUtil = null;
		}

	}
}
