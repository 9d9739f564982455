package com.QUAROTRA;

/**
 * Told the outcome of smartConfig: the check value a device echoed, or -1 when none did in time.
 */
public interface UdpCallBackIf {
	void udp_appConfigAck(int value);
}
