/*
 * Queues requests addressed to a 12-character hex device id and sends them over UDP to a relay
 * server on port 26000. Each request is resent until a reply with the same id and sequence number
 * arrives, or until a timeout expires. DoSend builds the packet and appends it to the shared
 * m_cmds list. The thread's run loop resends due packets, polls the socket and passes any packet
 * it receives to DoServerResponse, which acknowledges and delivers server data and drops answered
 * commands. A Timer started by the constructor expires old commands, so the caller thread, the run
 * loop and the timer all lock m_cmds.
 */
package com.renrolor.util;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class XlwClientApp extends Thread {

	/**
	 * Created on the first getInstance call. The constructor starts the timeout timer but not this
	 * thread, so a caller must still call start() before anything is transmitted.
	 */
	private static XlwClientApp instance = null;

	private XlwClientApp() {

		MySetTimer();

	}

	public static XlwClientApp getInstance() {
		if (instance == null)
			instance = new XlwClientApp();

		return instance;
	}

	// variables
	private class XlwAppCmd {
		String mac;
		int sn;
		long tickReq; // 从请求开始计时，超时关闭
		/**
		 * Time of the last transmission. DoSend sets it to 0, so the first run-loop pass sends the
		 * command at once because now minus 0 always exceeds m_interval.
		 */
		long tickSnd;

		byte[] req;
		int req_len;

		XlwAppCmd() {
			// Holds a 24-byte header followed by the payload, so DoSend's length must be at most
			// 276.
			req = new byte[300];
			mac = "";
			sn = 0;
			req_len = 0;
		}
	}

	private class XlwAppDevice {
		String mac;
		int snRecv;
	}

	private ArrayList<XlwAppCmd> m_cmds = new ArrayList<XlwAppCmd>();
	private ArrayList<XlwAppDevice> m_devices = new ArrayList<XlwAppDevice>();
	private XlwClientAppListener m_listener = null;
	/**
	 * Read on every loop pass; setting it to false ends run() after the current pass and closes
	 * the socket.
	 */
	private volatile Boolean m_bRunning = true;
	private DatagramSocket m_socket = null;
	private int m_interval = 500; // 重发间隔
	public String m_server = "relay.example";
	public int m_sendTimerout = 10000;

	public void SetAppClientListener(XlwClientAppListener value) {
		m_listener = value;
	}

	public interface XlwClientAppListener {
		public void onReceive(String mac, final byte[] data, int len);

		public void onSendError(String mac, int sn, int error);
	}

	public void SetRunning(Boolean value) {
		m_bRunning = value;
	}

	// method
	public void DoInit() {
		synchronized (m_cmds) {
			m_cmds.clear();
		}
		// Resetting to 0 makes the next DoSend use sequence number 1.
		m_sn = 0;
	}

	// -1,已经在队列中，如果发错，只能等待超时
	private int m_sn = 0;

	public int DoSend(String mac, byte[] data, int length) {
		// Returns -2 for a null id or one that is not exactly 12 characters long.
		if (mac == null || mac.length() != 12)
			return -2;

		// queue
		synchronized (m_cmds) {
			// Only one command per id may be outstanding; a second DoSend for the same id gets -1
			// until the first is answered or expires.
			for (int i = 0; i < m_cmds.size(); i++) {
				if (m_cmds.get(i).mac.equals(mac)) {
					return -1;
				}
			}
		}

		// 发送;若干次无结果，返回错误
		m_sn++;
		// Sequence numbers cycle through 1..255 so they fit the single byte at req[1]: after 255
		// comes 1, never 0.
		if (m_sn == 256)
			m_sn = 1;

		XlwAppCmd cmd = new XlwAppCmd();
		cmd.mac = mac;
		cmd.sn = m_sn;
		cmd.tickReq = System.currentTimeMillis();
		cmd.tickSnd = 0;

		cmd.req[0] = 0x14;
		cmd.req[1] = (byte) m_sn;
		XlwString.HexString2Bytes(mac, cmd.req, 2);

		// The payload starts at offset 24, the same offset at which DoServerResponse reads payload
		// from server packets.
		System.arraycopy(data, 0, cmd.req, 24, length);
		cmd.req_len = 24 + length;

		Log.v("xlw", String.format("req len=%d, data=%s", cmd.req_len, XlwString.Bin2HexStr(cmd.req, 0, cmd.req_len)));

		synchronized (m_cmds) {
			m_cmds.add(cmd);
		}

		// The returned sequence number lets the caller match a later onSendError call to this
		// request.
		return m_sn;
	}

	// -------------------------------------------------------------------------
	private DatagramSocket SocketUdpInit() {
		try {
			DatagramSocket aSocket = new DatagramSocket();
			// A 1 ms timeout makes receive return almost at once. The run loop can therefore
			// alternate between resending and polling; a timeout surfaces as an IOException that
			// SocketUdpRecv turns into 0.
			aSocket.setSoTimeout(1);
			return aSocket;
		} catch (IOException e) {
		}

		return null;
	}

	private void SocketUdpClose(DatagramSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;
		} catch (Exception e) {
		}
	}

	private boolean SocketUdpSend(DatagramSocket socket, byte[] data, int length, String host, int port) {
		try {
			if (socket == null)
				return false;

			// The host name is resolved on every send.
			InetAddress peerAddr = InetAddress.getByName(host);
			DatagramPacket aPacket = new DatagramPacket(data, length, peerAddr, port);

			socket.send(aPacket);

			return true;
		} catch (IOException e) {
		}

		return false;
	}

	private boolean SocketUdpSend(DatagramSocket socket, String cmd, String host, int port) {
		byte[] data = cmd.getBytes();
		return SocketUdpSend(socket, data, data.length, host, port);
	}

	public int SocketUdpRecv(DatagramSocket socket, byte[] data) {
		try {
			if (socket == null)
				return 0;

			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.receive(packet);

			return packet.getLength();

		} catch (IOException e) {
		}

		return 0;
	}

	@Override
	public void run() {
		byte[] buff_recv = new byte[1024];

		m_socket = SocketUdpInit();

		while (m_bRunning) {
			long iTickNow = System.currentTimeMillis();

			// 发送
			synchronized (m_cmds) {
				for (int i = 0; i < m_cmds.size(); i++) { // 超时移除已在timer中
					// With the default 500 ms interval, a packet sent at t=1000 is next resent on
					// the first pass after t=1500.
					if (iTickNow - m_cmds.get(i).tickSnd > m_interval) {
						m_cmds.get(i).tickSnd = iTickNow;
						SocketUdpSend(m_socket, m_cmds.get(i).req, m_cmds.get(i).req_len, m_server, 26000);
					}
				}
			}

			// 接收
			int iLen = SocketUdpRecv(m_socket, buff_recv);
			// A result of 0 means either a timeout or an error; the short sleep keeps an idle loop
			// from spinning.
			if (iLen <= 0) {
				SystemClock.sleep(2);// 防止cpu100%
			} else {
				DoServerResponse(buff_recv, iLen);
			}
		}

		SocketUdpClose(m_socket);
	}

	private void DoServerResponse(byte[] data, int len) {
		// Packet layout: byte 0 is the message code, byte 1 the sequence number, and bytes 2..7
		// the device id shown as hex.
		int iMsg = data[0] & 0xFF; // 应答指令码
		int iSn = data[1] & 0xFF; // 应答的sn
		String mac = XlwString.Bin2HexStr(data, 2, 6); // mac地址
		int index = -1;

		byte[] buffer = new byte[1024];

		// 0x18==24 服务器发来的数据
		if (iMsg == 0x18) {
			// Shorter packets are ignored completely, including the removal of matching commands
			// below.
			if (len < 24)
				return;

			// 更新应答指令码
			data[0] = 0x19;
			SocketUdpSend(m_socket, data, 24, m_server, 26000);

			// 查找或添加设备
			index = DeviceGet(mac);
			if (index < 0)
				index = DeviceAdd(mac);

			// Only the last sequence number per device is remembered. For a newly added device
			// that value is 0, so its first packet with sequence number 0 is treated as a repeat.
			if (m_devices.get(index).snRecv == iSn) // 重复的sn，忽略
				return;

			m_devices.get(index).snRecv = iSn; // 记录接收到的sn

			if (m_listener != null) {
				// The payload is copied out of the receive buffer because run() reuses that buffer
				// for the next packet.
				System.arraycopy(data, 24, buffer, 0, len - 24);
				m_listener.onReceive(mac, buffer, len - 24);
			}
		}

		// 移除已得到应答的指令
		synchronized (m_cmds) {
			for (int i = 0; i < m_cmds.size(); i++) {
				// Any packet with a matching id and sequence number completes the command,
				// including a 0x18 data packet; code 0x1A additionally reports error -11.
				if (m_cmds.get(i).mac.equals(mac) && m_cmds.get(i).sn == iSn) {
					if (iMsg ==0x1A && m_listener !=null){
						m_listener.onSendError(mac, iSn, -11);
					}
					m_cmds.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * m_devices is used only from DoServerResponse on the run thread, so it needs no lock.
	 */
	private int DeviceGet(String mac) {
		for (int i = 0; i < m_devices.size(); i++) {
			if (m_devices.get(i).mac.equals(mac)) {
				return i;
			}
		}

		return -1;
	}

	private int DeviceAdd(String mac) {
		XlwAppDevice dev = new XlwAppDevice();

		dev.mac = mac;
		dev.snRecv = 0;

		m_devices.add(dev);

		return (m_devices.size() - 1);
	}

	// 定时器
	private Timer myTimer; // 用于超时检查

	private void MySetTimer() {
		myTimer = new Timer();
		// Runs every 100 ms on the Timer's own thread and calls the listener while holding the
		// m_cmds lock.
		myTimer.schedule(new TimerTask() {
			public void run() {

				long iTickNow = System.currentTimeMillis();

				synchronized (m_cmds) {
					for (int i = 0; i < m_cmds.size(); i++) {
						// Measured from the first request, not from the last resend: a command
						// queued at t=0 is dropped with -10 on the first tick after t=10000.
						if (iTickNow - m_cmds.get(i).tickReq > m_sendTimerout) {
							if (m_listener != null) {
								m_listener.onSendError(m_cmds.get(i).mac, m_cmds.get(i).sn, -10);
							}

							m_cmds.remove(i);
							i--;
						}
					}
				}

			}
		}, 0, 100);
	}

}
