/*
 * Checks XlwString's splitting and hex helpers through the key, value and left fields of StrRet.
 */
package com.renrolor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlwStringTest {
	private static String parts(XlwString.StrRet r) {
		return r.key + "|" + r.value + "|" + r.left;
	}

	@Test
	public void splitAndHexHelpersFollowTheirComments() {
		// Splits at the first separator with value empty; with no separator the whole string is
		// the head and nothing is left.
		assertEquals("a||b,c", parts(XlwString.StrGetHeadAndCut("a,b,c", ",")));
		assertEquals("abc||", parts(XlwString.StrGetHeadAndCut("abc", ",")));
		// The key and value split at the first "=" and the rest follows the first ";". Without
		// "=", the value is empty.
		assertEquals("k|v|x=y", parts(XlwString.StrGetKeyValueAndCut("k=v;x=y", "=", ";")));
		assertEquals("k||x", parts(XlwString.StrGetKeyValueAndCut("k;x", "=", ";")));
		byte[] b = new byte[3];
		XlwString.HexString2Bytes("3fFf1", b, 0); // two digits a byte, the odd last one ignored
		assertArrayEquals(new byte[] {0x3f, -1, 0}, b);
		// Writes two lowercase digits per byte for 2 bytes from offset 0.
		assertEquals("3fff", XlwString.Bin2HexStr(b, 0, 2));
	}
}
