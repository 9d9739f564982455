package yhq.jad.easysdk;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode, with the key that this SDK shares with its devices.
 */
public class AESLib {
	private static final byte[] KEY = "LT_EASY_AES_KEY1".getBytes();

	/** Encrypts the first len bytes of in (a multiple of 16) into out. */
	public static void J_encrypt(int len, byte[] in, byte[] out) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		cipher.doFinal(in, 0, len, out, 0);
	}
}
