/*
 * Listens on UDP port 25010 for notices that a device finished smart configuration, and reports
 * each new MAC once. run() closes any earlier socket, resets the MAC list and queues DoReceive on
 * a shared single-thread scheduler. That loop binds the port, blocks in receive and hands each
 * datagram to DoSmartResponse. Accepted notices are posted through m_handler, so the listener runs
 * on the handler's thread. cancel() clears the flag and closes the socket, which unblocks receive;
 * XlwSmart calls it when configuration ends.
 */
package com.renrolor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class XlwSmartResponse {

	// 智能配置响应处理过程
	// 在回应地址上接收:ret="xcmd_notify:...event=smartok,mac,ver,cap,";

	public interface XlwSmartResponseListener {
		public void onSmartFound(String mac, String ip, String ver, String cap, String ext);
	}

	public void SetListener(XlwSmartResponseListener value) {
		m_listener = value; // 设置响应接口
	}

	public volatile boolean m_runRspFlag = false;
	private XlwSmartResponseListener m_listener = null;
	private DatagramSocket m_socket = null; // 智能配网响应使用的是25010端口，并需要不断地维护
	/**
	 * Fixed capacity: after 128 distinct MACs, further new devices are ignored without notice.
	 */
	private String[] m_macList = new String[128];
	private int m_macCount = 0;

	private static XlwSmartResponse instance = null;

	private XlwSmartResponse() {
	}

	public static XlwSmartResponse getInstance() {
		if (instance == null)
			instance = new XlwSmartResponse();
		return instance;
	}

	private ScheduledFuture<?> future = null; // 定义接收线程
	private static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(); // 定义接收线程使用的单线程调度服务

	public void DoInit() {
	}

	// 启动
	// 开启接收
	public boolean run() {
		// Releases port 25010 from an earlier session so the new loop can bind it.
		SocketUdpClose(); // 首先关闭已有的通讯
		m_runRspFlag = true;
		m_macCount = 0; // 重新将记录的数据进行清零

		// 返回先执行
		future = service.schedule(new Runnable() {
			public void run() {
				try {
					DoReceive();
				} catch (Exception e) {
				}
			}
		}, 1, TimeUnit.MILLISECONDS);

		return m_runRspFlag;
	}

	// 取消
	public void cancel() {
		m_runRspFlag = false;
		if (future != null) {
			future.cancel(true);
		}
		SocketUdpClose(); // 若本线程运行，必须关闭这个端口才能整体跳出
	}

	// 统一采用Handler处理消息
	private static final int MSG_SMART_FOUND = 25140;// 发现设备
	/**
	 * Bound to the looper of the thread that first calls getInstance, so onSmartFound runs there
	 * and not on the scheduler thread.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 接收发现设备消息
			switch (msg.what) {
			case MSG_SMART_FOUND:
				String ip = msg.getData().getString("ip");
				String mac = msg.getData().getString("mac");
				String ver = msg.getData().getString("ver");
				String cap = msg.getData().getString("cap");
				String ext = msg.getData().getString("ext");
				if(m_listener != null) m_listener.onSmartFound(mac, ip, ver, cap, ext);
				break;
			default:
				break;
			}
		}
	};

	// 自定义UDP收发过程
	private boolean SocketUdpInit() {
		try {
			// Binding fails if the port is already taken; DoReceive then finds m_socket null and
			// retries every 100 ms.
			m_socket = new DatagramSocket(25010); // 指定本地绑定端口：必需
			return true;
		} catch (Exception e) {
			SocketUdpClose();
			return false;
		}
	}

	private void SocketUdpClose() {
		try {
			if (m_socket != null)
				m_socket.close();
			m_socket = null;
		} catch (Exception e) {
		}
	}

	public int SocketUdpRecv(DatagramSocket socket, byte[] data, StringBuffer host) {
		try {
			if (socket == null)
				return 0;

			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.receive(packet);
			host.append(packet.getAddress().getHostAddress());
			return packet.getLength();
		} catch (IOException e) {
			return 0;
		}
	}

	// 持续接收
	private void DoReceive() throws Exception {
		byte[] recv_buff = new byte[1024];

		int recv_len = 0;

		Log.v("xlw", "response start");

		DatagramPacket packet = new DatagramPacket(recv_buff, recv_buff.length);

		while (m_runRspFlag) {

			// The socket is created again here after a receive error has closed it.
			if (m_socket == null) {
				Log.v("xlw", "init rsp socket....");
				SocketUdpInit();
				SystemClock.sleep(100);
				continue;
			}

			recv_len = 0;
			try {
				// No timeout is set, so this blocks until a datagram arrives; closing the socket
				// from cancel() makes it throw, and the loop then sees the cleared flag.
				m_socket.receive(packet);
				recv_len = packet.getLength();
			} catch (IOException e) {
				SocketUdpClose(); // 若网络断开，则关闭再开启
			}
			if (recv_len <= 0)
				continue;

			// 处理返回信息：回应的解析处理
			DoSmartResponse(packet.getAddress().getHostAddress(), new String(recv_buff, 0, recv_len));

		}

		m_runRspFlag = false;
		Log.v("xlw", "response is closed");
		SocketUdpClose();
	}

	// 解析智能配置成功的通知
	void DoSmartResponse(String ip, String response) {
		String mac = "";
		String ver = "";
		String cap = "";
		String ext = "";

		// Expected shape: xcmd_notify, then one more colon-terminated segment that is skipped,
		// then event=smartok, mac, ver and cap pairs in order; anything else is dropped.
		XlwString.StrRet ret = XlwString.StrGetHeadAndCut(response, ":");
		if (!ret.key.equals("xcmd_notify"))
			return;

		ret = XlwString.StrGetHeadAndCut(ret.left, ":");

		ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if (!ret.key.equals("event"))
			return;

		if (!ret.value.equals("smartok"))
			return;

		ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if (!ret.key.equals("mac"))
			return;
		mac = ret.value;

		ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if (!ret.key.equals("ver"))
			return;
		ver = ret.value;

		ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
		if (!ret.key.equals("cap"))
			return;
		cap = ret.value;

		// Text after the cap pair is passed on as ext.
		ext = ret.left;

		// 防止发现相同的
		for (int i = 0; i < m_macCount; i++) {
			if (m_macList[i].equals(mac)) {
				return;
			}
		}
		if (m_macCount >= m_macList.length)
			return;
		m_macList[m_macCount] = mac;
		m_macCount++;

		// 发送回调消息
		Message msg = new Message();
		msg.what = MSG_SMART_FOUND;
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
