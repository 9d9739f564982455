/*
 * Keeps one XlwTcpClient per device id, creating and starting it on first use, and gives each
 * client at most one pending request addressed to the given IP and m_port. DoSend and DoConnect
 * refresh the client's peer. DoSend copies the data into the client's request buffer under the
 * client's monitor, where a non-zero m_requestLength marks the request as pending. A 100 ms timer
 * clears requests that have been pending longer than SEND_TIMEOUT and reports -10. Data received
 * by any client is forwarded to the single listener together with the device id.
 */
package com.renrolor.util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class XlwClientLocal {

	/**
	 * Milliseconds; the timer compares it with each client's m_requestTick.
	 */
	private final static int SEND_TIMEOUT = 1000; // tcp客户端发送超时

	private static XlwClientLocal instance = null;

	private XlwClientLocal() {
		MySetTimer();
	}

	public static XlwClientLocal getInstance() {
		if (instance == null)
			instance = new XlwClientLocal();

		return instance;
	}

	// listener
	public interface XlwClientLocalListener {
		public void onReceive(String mac, final byte[] data, int len);

		public void onSendError(String mac, int error);
	}

	private XlwClientLocalListener m_listener = null;

	public void SetXlwLocalClientListener(XlwClientLocalListener value) {
		m_listener = value;
	}

	// variables
	private ArrayList<XlwTcpClient> m_clients = new ArrayList<XlwTcpClient>();
	public int m_port = 5000;

	// 公开方法
	public void DoInit() {
		// Stops and closes every client. The loop runs backwards so that each removal leaves the
		// indices still to be visited unchanged.
		synchronized (m_clients) {
			for (int i = m_clients.size() - 1; i >= 0; i--) {
				m_clients.get(i).SetRunning(false);
				m_clients.get(i).SocketClose();
				m_clients.remove(i);
			}

			m_clients.clear();
		}
	}

	public void DoClose(String mac) {
		int index = GetTcpClientIndex(mac);
		if (index >= 0) {
			// The socket is closed but the client stays in the list, so a later DoSend or
			// DoConnect for this id reuses it.
			m_clients.get(index).SocketClose();
		}
	}

	public int DoSend(String mac, String ip, byte[] data, int length) {
		XlwTcpClient client = GetTcpClient(mac);

		// The peer is set on every call, so a changed IP takes effect with the next send.
		client.SetPeer(mac, ip, m_port);

		// queue
		synchronized (client) {
			// Returns -1 while an earlier request for this device is pending, that is, until
			// m_requestLength returns to 0.
			if (client.m_requestLength != 0) {
				return -1;
			}

			client.m_requestTick = System.currentTimeMillis();
			client.m_requestLength = length;
			// length must fit within m_requestBuffer.
			System.arraycopy(data, 0, client.m_requestBuffer, 0, length);
		}

		return 0;
	}

	public int DoConnect(String mac, String ip) {
		XlwTcpClient client = GetTcpClient(mac);
		client.SetPeer(mac, ip, m_port);

		// Always returns 1; the actual link state is read separately through IsConnected.
		return 1;
	}

	public int IsConnected(String mac) {
		for (int i = 0; i < m_clients.size(); i++) {
			if (m_clients.get(i).m_mac.equals(mac)) {
				if (m_clients.get(i).SocketIsConnected())
					return 1;
			}
		}
		return 0;
	}

	private XlwTcpClient GetTcpClient(String mac) {
		for (int i = 0; i < m_clients.size(); i++) {
			if (m_clients.get(i).m_mac.equals(mac)) {
				return m_clients.get(i);
			}
		}

		// 未找到，创建一个
		XlwTcpClient client = new XlwTcpClient();
		client.SetXlwTcpClientListener(new XlwTcpClient.XlwTcpClientListener() {

			@Override
			public void onReceive(String mac, final byte[] data, int len) {
				if (m_listener != null) {
					m_listener.onReceive(mac, data, len);
				}
			}
		});

		// The client thread is started before it is added to m_clients.
		client.start();
		synchronized (m_clients) {
			m_clients.add(client);
		}

		return client;
	}

	private int GetTcpClientIndex(String mac) {
		for (int i = 0; i < m_clients.size(); i++) {
			if (m_clients.get(i).m_mac.equals(mac)) {
				return i;
			}
		}

		return -1;
	}

	// 定时器
	private Timer myTimer; // 用于超时检查

	private void MySetTimer() {
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			public void run() {

				long iTickNow = System.currentTimeMillis();

				synchronized (m_clients) {
					for (int i = 0; i < m_clients.size(); i++) {
						// Locks the client just as DoSend does, so checking and clearing a request
						// cannot interleave with storing a new one.
						synchronized (m_clients.get(i)) {
							// A request stored at t=0 is reported on the first tick after t=1000,
							// which is at most about 1100 ms with the 100 ms period.
							if (m_clients.get(i).m_requestLength > 0 && iTickNow - m_clients.get(i).m_requestTick > SEND_TIMEOUT) {
								if (m_listener != null) {
									m_listener.onSendError(m_clients.get(i).m_mac, -10);
								}

								m_clients.get(i).m_requestLength = 0;
								m_clients.get(i).m_requestTick = 0;
							}
						}
					}
				}

			}
		}, 0, 100);
	}

}
