package com.renrolor.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: bounded polling that idles the main looper, and a datagram sender. */
final class Await {
	private Await() {}

	/** Polls cond (idling the main looper so Handler callbacks run) until it holds or 4 s pass. */
	static boolean until(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 4000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return true;
	}

	static void send(DatagramSocket s, String text, SocketAddress to) {
		try {
			s.send(new DatagramPacket(text.getBytes(), text.length(), to));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static SocketAddress local(int port) {
		return new InetSocketAddress("127.0.0.1", port);
	}
}
