package yhq.jad.easysdk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A UDP socket bound to a local port: sends to the connected peer or to a given host, and reads
 * one datagram within the timeout.
 */
public class UdpSocket {
	private DatagramSocket socket;
	private InetAddress peer;
	private int peerPort;

	public UdpSocket(int port) {
		try {
			socket = new DatagramSocket(port);
			socket.setBroadcast(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void Connect(String host, int port) {
		try {
			peer = InetAddress.getByName(host);
			peerPort = port;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** The time in milliseconds that Read waits for a datagram. */
	public void setTimeout(int ms) {
		try {
			socket.setSoTimeout(ms);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean Send(byte[] data, int len) {
		return send(data, len, peer, peerPort);
	}

	public boolean Send(byte[] data, String host, int port) {
		try {
			return send(data, data.length, InetAddress.getByName(host), port);
		} catch (Exception ex) {
			return false;
		}
	}

	private boolean send(byte[] data, int len, InetAddress host, int port) {
		try {
			socket.send(new DatagramPacket(data, len, host, port));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** The next datagram's bytes, or null when none came within the timeout. */
	public byte[] Read() {
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			socket.receive(packet);
			return Arrays.copyOf(buffer, packet.getLength());
		} catch (Exception ex) {
			return null;
		}
	}

	public void Close() {
		socket.close();
	}
}
