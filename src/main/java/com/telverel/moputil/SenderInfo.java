/*
 * Holds one discovered sender: its IP, its device name, left empty by version 1 discovery, and the
 * local NIC address it was found through.
 */
package com.telverel.moputil;

public class SenderInfo
{
	public String listIP = "";      // Ex: "127.0.0.1"
	public String listDeviceName = "";		// Ex: "Cabinet 1"
	public String listNicIP = "";			// Ex: "127.0.0.1"

	public SenderInfo(){ };			// Create a SenderInfo object with empty string

	public SenderInfo(String listIP, String listDeviceName, String listNicIP)
	{
		this.listIP = listIP;
		this.listDeviceName = listDeviceName;
		this.listNicIP = listNicIP;
	}

	public void setIP(String listIP)
	{
		this.listIP = listIP;
	}

	public void setDeviceName(String listDeviceName)
	{
		this.listDeviceName = listDeviceName;
	}

	public void setNicIP(String listNicIP)
	{
		this.listNicIP = listNicIP;
	}
}
