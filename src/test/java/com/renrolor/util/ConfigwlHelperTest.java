package com.renrolor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigwlHelperTest {
	@Test
	public void configPacketAndCrcFollowTheCommentedLayout() {
		// by the table: crc("ab") = t[t[0x61]^0x62] = t[0xbb] = 0xb8 = 184;
		// crc("123") = t[t[t[0x31]^0x32]^0x33] = t[t[0x87]^0x33] = t[0xa6] = 0x3c = 60.
		// Layout: 3 x (256+23), 3 x 0, crcSsid+23, 1, crcKey+23, 2, keyLen+23, then 3+i, key[i]+23.
		assertArrayEquals(new int[] {279, 279, 279, 0, 0, 0, 207, 1, 83, 2, 26, 3, 72, 4, 73, 5, 74},
				ConfigwlHelper.buildConfigPacket("ab", "123"));
		// bytes from 0x80 index the table's upper half: t[0x80] = 0xe0; t[t[0xff]^0xff] = t[0x30] = 0x24
		assertEquals((byte) 0xe0, ConfigwlHelper.getCrc8(new byte[] {(byte) 0x80}, 1));
		assertEquals(0x24, ConfigwlHelper.getCrc8(new byte[] {(byte) 0xff, (byte) 0xff}, 2));
		assertEquals(0, ConfigwlHelper.getCrc8(new byte[] {9}, 0));
		// a non-ASCII key goes as its encoded bytes, C3 A9 in UTF-8 (Android's charset):
		// crc("a") = t[0x61] = 0xd9 = 217; crc(C3 A9) = t[t[0xc3]^0xa9] = t[0x4b] = 0x0c
		assertArrayEquals(new int[] {279, 279, 279, 0, 0, 0, 240, 1, 35, 2, 25, 3, 0xc3 + 23, 4, 0xa9 + 23},
				ConfigwlHelper.buildConfigPacket("a", "\u00e9"));
	}
}
