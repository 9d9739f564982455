/*
 * Wraps UDP traffic for the package behind one shared instance. send pushes a datagram
 * synchronously through a single broadcast-enabled socket created once. sendAndRecv instead queues
 * a UDPTask that opens its own socket, sends once, waits for one reply and reports the outcome
 * through a UDPListener. getBroadcastAddress derives the subnet broadcast address from the WiFi
 * DHCP info.
 */
package com.pelrovia.api;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class UDPClient {
	private DatagramSocket socket = null;
	private ExecutorService executor;
	private static final UDPClient shared = new UDPClient();

	public interface UDPListener {
		public void onMessage(String data);

		public void onTimeout();

		public void onIOException();
	}

	private UDPClient() {
		executor = Executors.newCachedThreadPool();
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public static InetAddress getBroadcastAddress(WifiManager wifi)
			throws IOException {
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			Log.e("UDPHelper", "Could not get dhcp info");
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask)
				| ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	public static UDPClient getInstance() {
		return shared;
	}

	class UDPTask extends AsyncTask<Void, Void, Void> {

		private String message;
		private String host;
		private int port;
		private UDPListener listener;
		private int timeout;

		public UDPTask(String msg, String ip, int port, UDPListener l, int timeout) {
			this.timeout = timeout;
			host = ip;
			this.port = port;
			message = msg;
			listener = l;
		}

		/**
		 * Calls at most one listener method, on the background thread: onTimeout when no reply
		 * arrives within timeout ms, onIOException on any other send or receive failure, or
		 * onMessage with the reply. A socket that cannot be created ends the task with no
		 * callback.
		 */
		private Void doRequest() {
			String result = null;
			InetAddress ip = null;
			try {
				ip = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			DatagramSocket client_socket = null;
			try {
				client_socket = new DatagramSocket();
				client_socket.setSoTimeout(timeout);
			} catch (SocketException e) {
				e.printStackTrace();
				return null;
			}

			byte[] data = message.getBytes();
			DatagramPacket packet = new DatagramPacket(data, data.length,
					ip, port);
			try {
				client_socket.send(packet);
				byte[] b = new byte[1024];
				DatagramPacket dp = new DatagramPacket(b, b.length);
				client_socket.receive(dp);
				// Only the received length is decoded, using the platform default charset.
				result = new String(b, 0, dp.getLength());
			} catch (SocketTimeoutException e) {
				if (listener != null)
					listener.onTimeout();
				result = null;
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null)
					listener.onIOException();
				result = null;
			}
			client_socket.close();
			if (listener != null && result != null)
				listener.onMessage(result);
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return doRequest();
		}
	}

	/**
	 * Failures to resolve or send are printed and dropped, so callers get no result.
	 */
	public void send(String msg, String ip, int port) {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}

		byte[] data = msg.getBytes();
		DatagramPacket packet = new DatagramPacket(data, data.length, addr,
				port);
		try {
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendAndRecv(String msg, String ip, int port, UDPListener l,
			int timeout) {
		try {
			InetAddress addr = InetAddress.getByName(ip);
			// Multicast targets are logged and refused here; only send reaches them.
			if (addr.isMulticastAddress()) {
				Log.e("", "Calling _send_ on an multicast address is not allowed");
				return;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		// From HONEYCOMB on, tasks run on the cached pool so several can wait for replies at once;
		// older releases use execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new UDPTask(msg, ip, port, l, timeout).executeOnExecutor(executor);
		else
			new UDPTask(msg, ip, port, l, timeout).execute();
	}

}
