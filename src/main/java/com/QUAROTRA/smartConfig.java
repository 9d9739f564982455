/*
 * Drives a Wi-Fi configuration session that delivers an SSID and password to a device by encoding
 * them in the destination addresses of one-byte UDP packets. startConfig picks a check value,
 * broadcasts one packet through UdpBroadCastSocket, starts its reply and timeout threads, then
 * schedules a Timer that repeats starConfigEach every second. Each round sends a header, the
 * lengths, one packet per character, the check value and an end marker, each to its own multicast
 * address through a fresh UdpSocket. stopConfig, or receiveData on a matching reply, closes the
 * broadcast socket and cancels the timer; all session state lives in static fields.
 */
package com.QUAROTRA;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.bradalin.utils.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class smartConfig {

	private static UdpSocket udpSocket;
	private static byte []receiveData;
	static byte []sendData = new byte[1];
	static String SsidStr;
	static String PswdStr;
	/**
	 * Check value from 0 to 99 picked by startConfig; it goes out in the last data packet of each
	 * round, and a device reply must carry it back.
	 */
	static int random_data;
	
	public static void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Timer task; each run sends one full round with the stored SSID and password and counts
	 * rounds in config_times.
	 */
	private static final class eachConfigTask extends TimerTask {

		@Override
		public void run() {
			Log.e("eachConfigTask", "starConfigEach****"+config_times);

			starConfigEach(SsidStr, PswdStr);
			config_times++;
		}
	}
	private static Timer configTimer = null;
	private static eachConfigTask eachConfigTask;
	private static int config_times = 0;
	static UdpBroadCastSocket udpBroadcastSocket;
	
	static InetAddress ipaddr;
	public static boolean checkReceiveData(int data){
		return data == random_data;
	}
	
	public static void stopConfig()
	{
		//stop config
		if(udpBroadcastSocket != null)
			udpBroadcastSocket.closeUdpSocket();
		if(configTimer !=null)
			configTimer.cancel();
		if(eachConfigTask != null)
			eachConfigTask.cancel();
	}
	
	public static void startConfig(Context context, String etSsidStr, String etPswdStr, UdpCallBackIf callBackIf)
	{
		try {
			/*1.parameters*/
			sendData[0] = 1;
			config_times = 0;
			SsidStr = etSsidStr;
			PswdStr = etPswdStr;
			random_data = (int) (Math.random()*100);
			/*2.start fast config*/

			/*get current local ipaddr*/
			ipaddr = InetAddress.getByName(getLocalIpAddr(context));
			// Creating the broadcast socket also starts its 60 second timeout window.
			udpBroadcastSocket = UdpBroadCastSocket.createUdp(ipaddr,InetAddress.getByName("255.255.255.255"), callBackIf);
			udpBroadcastSocket.send(sendData);
			udpBroadcastSocket.receive();
			udpBroadcastSocket.checkTimeout();
			/*3.start each config  */
			configTimer = new Timer();
			eachConfigTask = new eachConfigTask();
			// Fixed-delay schedule starting at once, so a new round begins about a second after
			// the previous one ends, until stopConfig or receiveData cancels the timer.
			configTimer.schedule(eachConfigTask, 0, 1000);
			

			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e)
		{
			LogUtil.d("ACDeviceActive","MURUTA Exception:"+e.getMessage());
		}
  	
	}
  	/**
  	 * Binds port 20000, sends the one-byte payload and closes at once so the next call can bind
  	 * the port again; the 1 ms pause spaces consecutive packets.
  	 */
  	public static void eachSocket(InetAddress ipaddr, InetAddress destAddr) {
		udpSocket = UdpSocket.createUdp(ipaddr, destAddr, null);
		udpSocket.send(sendData);
		sleep(1);
		udpSocket.closeUdpSocket();
	}

	public static void starConfigEach(String etSsidStr, String etPswdStr) {
		try {
			InetAddress destAddr;
			/*	send header */
			for(int header = 1; header < 6; header ++){
				destAddr = InetAddress.getByName("224.118."+ header +".0");
				eachSocket( ipaddr, destAddr );
				Log.e("starConfigEach", "224.118."+ header +".0");
			}
			int length = etSsidStr.length() + etPswdStr.length();
			int payload_len = 3 + length;

			/*send payload length*/
			destAddr = InetAddress.getByName("224.119.6."+ payload_len );
			eachSocket( ipaddr, destAddr );
			Log.e("starConfigEach", "224.119.6."+ payload_len );
			
			destAddr = InetAddress.getByName("224.120.7."+ etSsidStr.length() );
			eachSocket( ipaddr, destAddr );
			Log.e("starConfigEach", "224.120.7."+ etSsidStr.length() );
			
			destAddr = InetAddress.getByName("224.120.8."+ etPswdStr.length() );
			eachSocket( ipaddr, destAddr );
			Log.e("starConfigEach", "224.120.8."+ etPswdStr.length() );
			
			String payload_str = etSsidStr + etPswdStr;
			
			// The third octet is the character index plus 9 and the fourth octet is its char code,
			// so both must fit in 0 to 255 for the address to be valid.
			for (int payload_length = 9; payload_length < payload_str.length()+9; payload_length ++) {
				destAddr = InetAddress.getByName("224.120." + payload_length +"."
						+ (int)payload_str.charAt(payload_length -9));
				eachSocket(ipaddr, destAddr);
			}

			/*send random check value */
			destAddr = InetAddress.getByName("224.120."+(payload_str.length()+9)+"."+random_data );
			eachSocket( ipaddr, destAddr );
			Log.e("starConfigEach", "224.120."+(payload_str.length()+9)+"."+random_data );
			
			/*send end marker */
			int end_num = payload_len + 6 +1;
			destAddr = InetAddress.getByName("224.121."+end_num+".11" );
			eachSocket( ipaddr, destAddr );
			Log.e("starConfigEach", "224.121."+ end_num +".11" );

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * WifiInfo.getIpAddress packs the address with the first octet in the lowest byte, which
     * int2ip unpacks.
     */
    public static String getLocalIpAddr(Context context)
    {
         WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
         WifiInfo wifiInfo = wifiManager.getConnectionInfo();
         int ipInt = wifiInfo.getIpAddress();
         return int2ip(ipInt);
         }
    public static String int2ip(int ipInt) 
    {
	         StringBuilder ipStr = new StringBuilder();
	         ipStr.append(ipInt & 0xFF).append(".");
	         ipStr.append((ipInt >> 8) & 0xFF).append(".");
	         ipStr.append((ipInt >> 16) & 0xFF).append(".");
	         ipStr.append((ipInt >> 24) & 0xFF);
         return ipStr.toString();
    }
    
	public static int byteArrayToInt(byte[] b) {
		int value = 0;
		// Little-endian: the device's reply carries the check value in its first byte.
		for (int i = 0; i < 4; i++) {
			value |= (b[i] & 0xff) << (8 * i);
		}
		return value;
	}
	
	
	public static void setReceiveData (byte [] data)
	{
		receiveData = data;
	}

	
	public static byte []getReceiveData ()
	{
		return receiveData ;
	}

	
	/**
	 * Polls the broadcast socket's stored packet without sleeping. When its first four bytes, read
	 * little-endian, equal random_data, it keeps the packet, closes the broadcast socket, cancels
	 * the round timer and stops; otherwise it clears its own copy and keeps polling.
	 */
	static synchronized void receiveData()
	{
			new Thread() {
		         public void run() {
		            try {
		        		while(true){
		        			if(udpBroadcastSocket.getReceiveData() != null 
		        					&& byteArrayToInt(udpBroadcastSocket.getReceiveData()) == random_data){
		    	                setReceiveData(udpBroadcastSocket.getReceiveData());
		    					if(udpBroadcastSocket != null)
		    						udpBroadcastSocket.closeUdpSocket();
		    					if(configTimer !=null)
		    						configTimer.cancel();
		    					break;

		        			}else{
		        				setReceiveData(null);
		        			}
		        		}
					} catch (Exception e) {
						e.printStackTrace();
					}   	
		         }
		}.start();	

	}
	

}
