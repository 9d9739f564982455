package com.RALRITIX;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.bradalin.cloudservice.AC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Random;

/* The purpose of this class is to act
 * as the sender to device which joins a 
 * AP with the configured SSID, passphrase.
 */
public class xmitterTask extends AsyncTask<String, Void, String> {

	// byte array of the passphrase
	public byte[] passphrase;
	public String ssid;
	public char[] mac;
	public char[] preamble;
	public int ssidLen, passLen;
	public int ssidCRC, passCRC;
	Random rdm = new Random();

	/* Xmitter state machine */
	private int state;
	private int substate;

	/**
	 * Must be called, along with setting preamble, ssid, ssidLen, ssidCRC, passphrase, passLen and
	 * passCRC, before the task runs, so each cycle starts with the preamble.
	 */
	public void resetStateMachine() {
		state = 0;
		substate = 0;
	}

	/* Send data as UDP multicast */
	private void xmitRaw(int group, int high, int low) {
		// The payload is always the single byte of "a"; the data travels in the last three octets
		// of the multicast group address.
		byte[] data = "a".getBytes();

		/* Ensure MSB is 0 */
		group &= 127;
		try {
			InetAddress sessAddr = InetAddress.getByName(226 + "." + group
					+ "." + high + "." + low);

			try (MulticastSocket ms = new MulticastSocket(1234)) { // closed also when the send fails

				DatagramPacket dp = new DatagramPacket(data, data.length,
						sessAddr, 5500);
				ms.send(dp);
			}
		} catch (UnknownHostException e) {
			Log.e("MRVL", "Exiting 5");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* Xmit all the bytes in Preamble */
	private void xmitState0(int substate) {
		int low = preamble[2 * substate];
		int high = preamble[2 * substate + 1];
		// Groups 120-122 mark preamble slots; substate 0-2 reads preamble[0..5], so preamble needs
		// at least 6 chars.
		int group = (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | substate;

		xmitRaw(group, high, low);

	}

	/* Xmit all the bytes in SSID */
	private void xmitState1(int substate, int len) {
		int group;
		int low;
		int high;

		/* Xmit SSID length */
		if (substate == 0) {
			// Bit 6 set marks SSID slots; bit 6 clear marks passphrase slots. The substate sits in
			// the low bits and must stay below 64.
			group = (1 << 6);
			xmitRaw(group, ssidLen, ssidLen);
		}
		/* Xmit SSID CRC */
		else if (substate == 1 || substate == 2) {

			// Send CRC for SSID here in substates 1 and 2
			low = (this.ssidCRC >> ((2 * (substate - 1) + 0) * 8)) & 0xff;
			// CRC goes out little-endian: substate 1 carries bytes 0-1 and substate 2 carries
			// bytes 2-3.
			high = (this.ssidCRC >> ((2 * (substate - 1) + 1) * 8)) & 0xff;
			group = (1 << 6) | substate;

			xmitRaw(group, high, low);
		} else {
			group = (1 << 6) | substate;

			// Substate 3 carries bytes 0-1, 4 carries 2-3, and so on. ssidLen must equal the
			// length of ssid.getBytes().
			low = 0xff & ssid.getBytes()[2 * (substate - 3)];

			/* In case ssidLen is odd */
			if (len == 2)
				high = 0xff & ssid.getBytes()[2 * (substate - 3) + 1];
			else
				high = 0;

			xmitRaw(group, high, low);

		}

	}

	/* Xmit all the bytes in PASS */
	private void xmitState2(int substate, int len) {
		int group;
		int low;
		int high;

		/* Xmit passphrase length */
		if (substate == 0) {
			group = (0);
			xmitRaw(group, passLen, passLen);
		}
		/* Xmit passphrase CRC */
		else if (substate == 1 || substate == 2) {

			// Send CRC for Passphrase here in substates 1 and 2
			low = (this.passCRC >> ((2 * (substate - 1) + 0) * 8)) & 0xff;
			high = (this.passCRC >> ((2 * (substate - 1) + 1) * 8)) & 0xff;
			group = (0) | substate;

			xmitRaw(group, high, low);
		} else {
			group = (0) | substate;

			// Same slot layout as the SSID, but with bit 6 clear. passLen must equal
			// passphrase.length.
			low = 0xff & passphrase[2 * (substate - 3)];

			if (len == 2) {
				high = 0xff & passphrase[2 * (substate - 3) + 1];
			}

			else
				high = 0;

			xmitRaw(group, high, low);

		}
	}

	/* Xmitter state machine. Xmit from each state one byte */
	private void stateMachine() {

		switch (state) {

		/* PREAMBLE */
		case 0:
			// Substate 3 only switches to the SSID and sends nothing, so this tick adds one idle
			// pause.
			if (substate == 3) {
				state = 1;
				substate = 0;

			} else {
				// Even bytes only
				xmitState0(substate);
				substate++;
			}
			break;

		/* SSID */
		case 1:
			xmitState1(substate, 2);
			substate++;

			/* Odd length SSID */
			if (ssidLen % 2 == 1) {
				// Example, ssidLen 5: substates 0-4 are sent in full, and substate 5 sends only
				// byte 4. Example, ssidLen 4: the switch happens after substate 4. For an empty
				// SSID, only length and CRC are sent.
				if ((substate * 2) == (ssidLen + 5)) {
					xmitState1(substate, 1);
					state = 2;
					substate = 0;
				}
			}

			/* Even length SSID */
			else {
				if (((substate - 1) * 2) == (ssidLen + 4)) {
					state = 2;
					substate = 0;
				}
			}

			break;

		/* PASSPHRASE */
		case 2:
			xmitState2(substate, 2);
			substate++;

			/* Odd length passphrase */
			if (passLen % 2 == 1) {
				if ((substate * 2) == (passLen + 5)) {

					xmitState2(substate, 1);
					state = 0;
					substate = 0;
				}
			}

			/* Even length Passphrase */
			else {
				if (((substate - 1) * 2) == (passLen + 4)) {
					state = 0;
					substate = 0;
				}

			}

			break;

		default:
			Log.e("MRVL", "I shouldn't be here");
			break;
		}
	}

	@Override
	protected String doInBackground(String... params) {
		WifiManager wm = (WifiManager) AC.context
				.getSystemService(Context.WIFI_SERVICE);
		WifiManager.MulticastLock mcastLock = wm
				.createMulticastLock("mcastlock");
		mcastLock.acquire();

		int loops = 0;
		while (true) {
			/* Set some judicious value for ending the */
			/* task */
			if ((state == 0 && substate == 0)) {
				// Counts one per full preamble-SSID-passphrase cycle, so the loop stops after 4999
				// full cycles.
				loops++;
			}

			if (loops >= 5000) {
				break;
			}

			if (isCancelled())
				break;
			stateMachine();

			try {
				// Waits 3-8 ms between packets.
				Thread.sleep(3 + rdm.nextInt(6));
			} catch (InterruptedException e) {
				break;
			}
		}
		mcastLock.release();
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}
}
