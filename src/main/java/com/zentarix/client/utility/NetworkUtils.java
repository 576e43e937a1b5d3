/*
 * Static network helpers: a short TCP connect probe that tests whether a host answers, reading the
 * Wi-Fi IP and DHCP netmask through WifiManager, and converting between IPv4 dotted strings and
 * ints. The int form keeps the first octet in the low byte, the same layout WifiManager reports,
 * so intToIP and ipFromString convert back and forth.
 */
package com.zentarix.client.utility;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkUtils
{

	private final static Logger mLog = Logger.getLogger(
 		    com.zentarix.client.utility.NetworkUtils.class);

	public static boolean checkServerLocal(Context context, String ip, int networkPrefix, int port, String bssid) {
		return false;
	}

	public static boolean hostReachable(String server_ip, int server_port)
	{
		boolean exists = false;
		try {
			SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(server_ip), server_port);
			Socket sock = new Socket();
			int timeoutMs = 300;   // 0.3 seconds
			// The connect waits at most 300 ms; a timeout, refusal or unresolvable name lands in
			// the catch and yields false.
			sock.connect(sockaddr, timeoutMs);
			exists = true;
			mLog.debug("Host " + server_ip + " is reachable");
			sock.close();
		} catch(Exception e) {
			mLog.debug(
					"Host "+ server_ip + " is unreachable: " 
					+ e.toString());
		}
		return(exists);
	}
	
	public static int subnetMaskFromPrefix(int prefix)
	{
		if(prefix < 0 || prefix > 31) 
		{	return 0;
		}
		
		long bitmask = 0xFFFFFFFFL;
		int shift = 32 - prefix;
		// For example, prefix 24 shifts by 8 to give 0x00FFFFFF, which intToIP shows as
		// 255.255.255.0. Prefix 0 shifts by 32 to give 0, and a prefix of 32 or more returns 0
		// early.
		bitmask = bitmask >> shift;
		return (int) bitmask;
	}
	
	public static String getWifiIp(Context context)
	{
		int wifiIp;
		try
		{	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			wifiIp = wifiInfo.getIpAddress();
			mLog.debug("Wifi ip: " + wifiIp);
			return intToIP(wifiIp);
		} 
		catch (Exception e) 
		{
			mLog.error(e.toString());
			return "";
		}
	}
	
	public static int getSubnetMask(Context context)
	{
		int subnetMask;
		try
		{	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo info = wifiManager.getDhcpInfo();
			// A null DhcpInfo or any exception gives 0.
			subnetMask = (info != null)? info.netmask: 0;
		} 
		catch (Exception e) 
		{
			mLog.error(e.toString());
			subnetMask = 0;
		}
		return subnetMask;
	}
	
	public static String intToIP(int ip) 
	{
		return
		(ip & 0xff) + "."
		+((ip >> 8) & 0xff) + "."
		+((ip >> 16) & 0xff) + "."
		+((ip >> 24) & 0xff);
	}
	
	public static int ipFromString(String str_ip) 
	{
		int ip_int = 0;
		String[] part = str_ip.split("\\.");
		if(part.length < 4) return ip_int;
		
		int[] ipPart = new int[4];
		for (int i = 0; i < 4; i++) 
		{
			ipPart[i] = Integer.parseInt(part[i]);
			mLog.debug("ip ["+i+"]: " + ipPart[i]);
		}
		return ((ipPart[3] << 24) | (ipPart[2] << 16) | (ipPart[1] << 8) | ipPart[0]);
	}
}
