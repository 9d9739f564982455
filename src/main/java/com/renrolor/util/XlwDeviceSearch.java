/*
 * Finds devices on the local network by broadcasting a numbered search request over UDP and
 * collecting the replies on the same socket. run() queues DoSearch on a shared single-thread
 * scheduler. That loop sends whenever the caller-set count and due time allow, and polls the
 * socket with a 1 ms timeout. Replies that parse as a search response are recorded by MAC in
 * m_devices. Only a MAC not seen before is passed through m_handler to the listener. stop() or
 * cancel() clears m_runFlag, and the loop then closes its socket and ends.
 */
package com.renrolor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class XlwDeviceSearch 
{
	//智能插座搜索处理过程
	//搜索:在广播地址上发送:cmd="req_search:sn=%d,": 每10毫秒广播一次，共m_countNeedSearch次，之后每分钟广播一次
	//接收:在回应地址上接收:ret="rsp_search:sn,mac,ver,cap,";
	
	public interface DeviceSearchListener {
		/**
		 * Called on m_handler's thread once for each newly seen MAC; ext is whatever text follows
		 * the cap field.
		 */
		public void onSearchFound(String mac, String ip, String ver, String cap, String ext);
	}

	public void SetDeviceSearchListener(DeviceSearchListener value) {
		m_listener = value;
	}
	
	//记录设备MAC和IP的数据结构
	private class XlwMacIp {
		public String mac = "";
		public String ip = "";
	}
	//统一采用Handle处理消息
	private static final int MSG_SEARCH_FOUND = 25130;//发现设备
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it, here
	 * the thread that first calls getInstance, so listener callbacks run there rather than on the
	 * scheduler thread.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//接收发现设备消息
			switch (msg.what) {
			case MSG_SEARCH_FOUND:
				String ip = msg.getData().getString("ip");
				String mac = msg.getData().getString("mac");
				String ver = msg.getData().getString("ver");
				String cap = msg.getData().getString("cap");
				String ext = msg.getData().getString("ext");
				if(m_listener != null) m_listener.onSearchFound(mac, ip, ver, cap, ext);
				break;
			default:
				break;
			}
	    }
	};
	
	/** 定义搜索间隔; */
	private static final int INTERVAL_SEARCH = 1*60*1000; //连续发送完毕后的搜索间隔
	private static final int INTERVAL_SEND = 10;//10毫秒发送一次
	//开启搜索的方法：
	//需要搜索的时候，调用run
	//需要停止的时候，调用stop
	public volatile boolean m_runFlag = false;
	/**
	 * Absolute wall-clock time in ms after which the next broadcast goes out; DoSearch moves it
	 * forward after each send.
	 */
	public long m_tickNeedSearch = 0; //设置需要开启搜索的时钟
	/**
	 * Number of quick broadcasts still due. Example: 3 with a past due time gives sends at t, t+10
	 * and t+20, then one per minute, because the count stops at 1 and DoSearch never brings it to
	 * 0; a value of 0 turns sending off.
	 */
	public int m_countNeedSearch = 0;
	public ArrayList<XlwMacIp> m_devices = new ArrayList<XlwMacIp>();
	private DeviceSearchListener m_listener = null;
	private DatagramSocket m_socket = null;
	private int m_sn = 0;
	
	//单例模式
	private static XlwDeviceSearch instance = null;
	private XlwDeviceSearch(){}
	public static XlwDeviceSearch getInstance(){
		if (instance == null) instance = new XlwDeviceSearch();
		return instance;
	}
	
	//单例调度
	private ScheduledFuture<?> future = null;
	/**
	 * Static and single-threaded, so a second run() while a search is active waits in the queue
	 * until the first loop ends.
	 */
	private static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
	
	//初始化设备
	public synchronized void DoInit()  
	{
		// Forgets the devices already found, so each one is reported again on the next search.
		m_devices.clear();
		m_sn = 0; //记录当前发送的消息序列号
	}

	//启动
	//开启搜索
	public void run() 
	{
		m_runFlag = true;
		future = service.schedule(new Runnable() {
			public void run() {
				try {
					// An exception from DoSearch ends the task and clears m_runFlag.
					DoSearch();
				} 
				catch (Exception e) {
					m_runFlag = false;
				}
			}
		}
		, 1, TimeUnit.MILLISECONDS);
	}
	
	//停止
	//停止搜索
	public void stop() 
	{
		// Only clears the flag; the loop sees it within about one receive timeout and closes the
		// socket itself.
		m_runFlag = false;
	}
	
	//取消
	public void cancel()
	{
		m_runFlag = false;
		if (future != null) {
			future.cancel(true);
        }
		future = null;
	}
	
	//关闭
	public void shutdown() 
	{
		if (future != null) {
			future.cancel(true);
		}
		// After this the shared scheduler rejects any later run().
		if (!service.isShutdown()) {
			service.shutdown();
		}
	}
	
	//自定义UDP收发过程
	private DatagramSocket SocketUdpInit() 
	{
		try {
			DatagramSocket aSocket = new DatagramSocket();
			// The 1 ms receive timeout makes receive throw instead of blocking, so DoSearch checks
			// its send schedule and m_runFlag about every millisecond.
			aSocket.setSoTimeout(1);
			return aSocket;
		} 
		catch (IOException e) {
			return null;
		}
	}
	
	private void SocketUdpClose(DatagramSocket socket) 
	{
		try {
			if(socket != null) socket.close();
			socket = null;
		} 
		catch (Exception e) {
		}
	}
	
	private boolean SocketUdpSend(DatagramSocket socket, byte[] data, int length, String host, int port) 
	{
		try {
			if (socket == null) return false;
			
			InetAddress peerAddr = InetAddress.getByName(host);
			DatagramPacket aPacket = new DatagramPacket(data, length, peerAddr, port);
			socket.send(aPacket);
			Log.v("xlw", String.format("send %s, %d message, len=%d", host, port, length));

			return true;
		} 
		catch (IOException e) {
			return false;
		}
	}
	
	private boolean SocketUdpSend(DatagramSocket socket, String msg, String host, int port) 
	{
		byte[] data = msg.getBytes();
		return SocketUdpSend(socket,data, data.length, host, port);
	}	
	
	/**
	 * Returns the datagram length and appends the sender's address to host, or returns 0 for a
	 * null socket or any IOException, timeouts included.
	 */
	public int SocketUdpRecv(DatagramSocket socket, byte[] data, StringBuffer host) 
	{
		try {
			if (socket == null) return 0;
			
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.receive(packet); 
			host.append(packet.getAddress().getHostAddress());
			return packet.getLength();
		} 
		catch (IOException e) {
			return 0;
		}
	}
	
	//发送搜索
	private void DoSearch() throws Exception 
	{
	    byte[] buff_recv = new byte[1024];
	    DatagramPacket packet = new DatagramPacket(buff_recv, buff_recv.length);
	    
		long iTickNow = 0;
		int iRecvLen = 0;

		/** 定义一个变量，用来记录发送的消息序列号 */
		m_sn = 0;		
		
		//初始化建立Socket通讯
		m_socket = SocketUdpInit();
		
		while(m_runFlag)	
		{
			//探询是否需要搜索
			iTickNow = System.currentTimeMillis();
			if(m_countNeedSearch > 0 && iTickNow > m_tickNeedSearch)//判断是否到达控制触发的时刻
			{
				//发送搜索指令
				m_sn++;
				// Keeps the sequence number in 1..255: after 255 it becomes 1, never 0.
				if(m_sn == 256) m_sn = 1;
				String msg = String.format("req_search:sn=%d,", m_sn);
				SocketUdpSend(m_socket, msg, "255.255.255.255", 25000);
				
				if(m_countNeedSearch > 1)
				{
					m_tickNeedSearch = iTickNow + INTERVAL_SEND;					
					m_countNeedSearch--;
				}
				else
				{
					m_tickNeedSearch = iTickNow + INTERVAL_SEARCH;
				}
			}
			
			//接收处理
			iRecvLen = 0;
			try {
				// A timeout or receive error leaves iRecvLen at 0, and continue goes back to the
				// send check.
				m_socket.receive(packet);
				iRecvLen = packet.getLength();
			} 
			catch (IOException e) {
			}
			if(iRecvLen <= 0) continue;
			
			//处理返回信息：回应的解析处理
			DoSearchResponse(packet.getAddress().getHostAddress(), new String(buff_recv, 0, iRecvLen));
		}
		
		//关闭UDP处理
		SocketUdpClose(m_socket);
		m_runFlag = false;
	}
	
	//cmd="req_search:sn=%d,"
	//cmd="rsp_search:sn=%d,mac=%s,ver=%d,cap=%d,";
	private void DoSearchResponse(String ip, String response)
	{
		String mac = "";
		String ver = "";
		String cap = "";
		String ext = "";
		
		// Accepted form: rsp_search, then an optional sn pair, then mac, ver and cap pairs in that
		// order; any other key at a step drops the reply without notice.
		XlwString.StrRet ret = XlwString.StrGetHeadAndCut(response, ":");
		if(!ret.key.equals("rsp_search")) return;
		ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if(ret.key.equals("sn")) ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if(!ret.key.equals("mac")) return;
		mac= ret.value;
		
		ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if(!ret.key.equals("ver")) return;
		ver = ret.value;

		ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if(!ret.key.equals("cap")) return;
		cap = ret.value;
		
		// Whatever remains after the cap pair becomes ext.
		ext = ret.left;
		
		// Only the first reply for each MAC since the last DoInit or DeviceClear notifies the
		// listener, and its IP is the one kept.
		int index = DeviceIndexGet(mac);
		if(index < 0)
		{
			DeviceAdd(mac, ip);

			//发送回调消息
			Message msg = new Message();
			msg.what = MSG_SEARCH_FOUND;
			Bundle bundle = new Bundle();
			bundle.putString("ip", ip);			
		    bundle.putString("mac", mac);
		    bundle.putString("ver", ver);
		    bundle.putString("cap", cap);
		    bundle.putString("ext", ext);
		    msg.setData(bundle);
		    m_handler.sendMessage(msg);
		}
	}
	
	//清除已经搜索到的设备
	public synchronized void DeviceClear() 
	{
		m_devices.clear();
	}
	
	//管理设备信息
	private synchronized int DeviceIndexGet(String mac)
	{
	    for (int i=0; i< m_devices.size(); i++){
		    XlwMacIp dev = m_devices.get(i);
    	    if(dev.mac.equals(mac)){
    	    	return i;
    	    }
		}
	    return -1;
	}
	
	private synchronized void DeviceAdd(String mac, String ip)
	{
	    XlwMacIp dev = new XlwMacIp();
    	dev.mac = mac;
    	dev.ip = ip;
    	m_devices.add(dev);
	}
	
}
