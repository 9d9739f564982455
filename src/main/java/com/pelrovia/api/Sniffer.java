/*
 * Sends WiFi credentials to devices on the local network by encoding them in the destination
 * addresses of UDP datagrams rather than in their payloads, then reports the devices that answer.
 * startSniffer stores the SSID and password, picks a message id and starts a SnifferThread that
 * repeats rounds of SSID length, SSID bytes, password length and password bytes through the shared
 * UDPClient until stopSniffer sets stopped. A RecvThread listens on port 6001 and passes each
 * datagram to mHandler, which calls the EventListener only when the reply's first byte equals
 * messageId. Both threads are replaced with new objects when finished, since a Thread can be
 * started only once.
 */
package com.pelrovia.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class Sniffer {

	private static String TAG = "Sniffer";
	private static char xorKey = 0x77; // 119
	private static int repeatCount = 5;
	private static int sendPort = 8000;
	private static Sniffer instance;

	private SendData sendData;
	private UDPClient udpClient;
	private String ssid;
	private String password;

	/**
	 * Null until the first startSniffer; read there through Boolean.TRUE.equals and set to false
	 * before any sender starts, so the loop test in run never unboxes null.
	 */
	private volatile Boolean stopped;
	private SnifferThread snifferThread;
	private RecvThread recvThread;

	/**
	 * Picked anew on each startSniffer in the range 1 to 50; sent as extra preamble payload length
	 * and expected back as the first byte of a reply.
	 */
	int messageId;

	EventListener listener;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					DatagramPacket packet = (DatagramPacket) msg.obj;
					if (listener != null) {
						// Replies from other rounds or unrelated senders fail this byte test and
						// are dropped.
						if(packet.getData()[0] == messageId)
							listener.onDeviceOnline(packet.getAddress().toString());
					}
					break;
			}
		}
	};


	private Sniffer() {
		sendData = new SendData();
		udpClient = UDPClient.getInstance();
		recvThread = new RecvThread();
	}

	public static Sniffer getInstance() {
		if (instance == null)
			instance = new Sniffer();
		return instance;
	}

	public static String getVersion() {
		return "V1.1";
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	public void startSniffer(String ssid, String password) {
		if (ssid == null)
			return;
		if (password == null)
			password = "";

		this.ssid = ssid;
		this.password = password;
		// Example: nextInt returning 123 gives 1 + 123 % 50 = 24.
		messageId = 1 + Math.abs(new Random().nextInt()) % 50; // 1~50

		if (snifferThread == null) {
			snifferThread = new SnifferThread();
		}
		if (Boolean.TRUE.equals(stopped)) { // a stopped sender ends after its round: wait for it, then start anew
			try {
				snifferThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A running or waiting sender is only logged and keeps going; it re-reads ssid and
		// password each round, so it picks up the new values.
		switch (snifferThread.getState()) {
			case TERMINATED:
				snifferThread = new SnifferThread();
				// fall through: start the fresh thread
			case NEW:
				stopped = false;
				snifferThread.start();
				break;

			default: {
				Log.e(TAG, "The sniffing thread is in state " + snifferThread.getState().toString());
				break;
			}
		}

		/**
		 * listen loop: listen and recv data
		 */
		if (!recvThread.running) { // a stopped receiver closes its socket within its 1000ms timeout
			try {
				recvThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A receiver that is still active keeps its socket on port 6001, so the method returns
		// here instead of binding a second one.
		switch (recvThread.getState()) {
			case NEW:
				break;
			case TERMINATED:
				recvThread = new RecvThread();
				break;
			default: {
				Log.e(TAG, "The recving thread is in state " + recvThread.getState().toString());
				return;
			}
		}
		recvThread.start();

	}

	public void stopSniffer() {
		stopped = true;
		recvThread.stopp();
	}

	class SnifferThread extends Thread {

		public void run() {
			// The 32-byte caps keep every index within the 5 bits kept by & 0x1f, 0 to 31; longer
			// input ends the thread without sending anything.
			if (ssid == null || password == null || ssid.getBytes(StandardCharsets.UTF_8).length > 32
					|| password.getBytes(StandardCharsets.UTF_8).length > 32)
				return;

			while (stopped == false) {
				byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8); // the device takes the UTF-8 bytes
				byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
				/**
				 * Send preamble
				 */
				sendData.type = 0x00; // 00
				sendData.index = 0x00; // 00
				// The type goes in bits 5-6 and the index in bits 0-4: type 1 with index 3 gives
				// 0x20 | 0x03 = 0x23.
				sendData.header = (byte) (sendData.type << 5 | sendData.index & 0x1f);
				sendData.value = (byte) ssidBytes.length; // length of SSID
				// Example: an 8-byte SSID gives header 0, value 8 and checksum 0 ^ 8 ^ 0x77 =
				// 0x7f, so getData yields 224.0.8.127.
				sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
				// The payload is filler of 40 + messageId NUL characters, so only this datagram's
				// length carries messageId.
				String msg = new String(new byte[40 + messageId]);
				// Each length field is sent repeatCount times, so one lost datagram does not lose
				// it; data bytes go out once per round.
				for (int i = 0; i < repeatCount; i++) {
					udpClient.send(msg, sendData.getData(), sendPort);
				}
				/**
				 * Send SSID
				 */
				sendData.type = 0x01; // 01
				for (int i = 0; i < ssidBytes.length; i++) {
					sendData.index = (byte) i;
					sendData.header = (byte) (sendData.type << 5 | sendData.index & 0x1f);
					sendData.value = ssidBytes[i];
					sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
					msg = new String(new byte[40]);
					udpClient.send(msg, sendData.getData(), sendPort);
				}

				/**
				 * Send password
				 */
				sendData.type = 0x02; // 10
				sendData.index = 0x00; // 00
				sendData.header = (byte) (sendData.type << 5 | sendData.index & 0x1f);
				sendData.value = (byte) passwordBytes.length; // length of password
				sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
				msg = new String(new byte[40]);

				for (int i = 0; i < repeatCount; i++) {
					udpClient.send(msg, sendData.getData(), sendPort);
				}
				sendData.type = 0x03; // 11
				for (int i = 0; i < passwordBytes.length; i++) {
					sendData.index = (byte) i;
					sendData.header = (byte) (sendData.type << 5 | sendData.index & 0x1f);
					sendData.value = passwordBytes[i];
					sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
					msg = new String(new byte[40]);
					udpClient.send(msg, sendData.getData(), sendPort);
				}
				try {
					// The loop checks stopped only here, so stopSniffer takes effect after the
					// current round finishes.
					Thread.sleep(20); // 20ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class RecvThread extends Thread {

		private DatagramSocket socket;
		private volatile boolean running;
		private Sniffer sniffer = Sniffer.this;

		/**
		 * Opens the socket before the thread runs, so a bind failure on port 6001 is logged on the
		 * caller's thread and the thread never starts.
		 */
		public void start() {
			running = true;
			if (socket == null) {
				try {
					socket = new DatagramSocket(6001);
					// The timeout makes receive return at least once a second, so run can see
					// running turn false.
					socket.setSoTimeout(1000); // 1000ms
				} catch (SocketException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					return;
				}
			}
			super.start();
		}

		public void stopp() {
			running = false;
		}

		/**
		 * The socket is closed and cleared only from this thread, after the loop sees running
		 * false, so stopp never closes it under a blocked receive.
		 */
		public void run() {
			while (true) {
				if (!running) {
					if (socket != null) {
						socket.close();
						socket = null;
					}
					break;
				}
				try {
					byte[] buffer = new byte[1024]; // a buffer per packet: the handler reads it later
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					if (sniffer.listener != null) {
						sniffer.mHandler.sendMessage(sniffer.mHandler.obtainMessage(1, packet));
					}
				} catch (SocketTimeoutException e) {
					// timeout: check the running flag again
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class SendData {

		public byte type;
		public byte header;
		public byte index;
		public byte value;
		public byte checksum;

		/**
		 * Builds a dotted IPv4 string 224.header.value.checksum; the first octet 0xe0 puts every
		 * address in the multicast range, and substring(1) drops the leading slash of
		 * InetAddress.toString.
		 */
		public String getData() {
			byte[] bytes = new byte[4];
			bytes[3] = checksum;
			bytes[2] = value;
			bytes[1] = header;
			bytes[0] = (byte) 0xe0;

			InetAddress ip = null;
			try {
				ip = InetAddress.getByAddress(bytes);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			return ip.toString().substring(1);
		}
	}

	public interface EventListener {
		public void onDeviceOnline(String address);
	}

	public interface Callback {
		public void onFinish();
	}
}
