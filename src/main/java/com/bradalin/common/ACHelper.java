/*
 * Builds the signature that ACBaseManager.call puts in each request's headers. The userId and
 * access token come from the preferences a sign-in stored, and a random nonce and the current
 * second are added.
 */
package com.bradalin.common;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class ACHelper {
    /**
     * Given in seconds, like the timestamp: a signature holds for 300 seconds from its timestamp.
     */
    private static final long SIGNATURE_TIMEOUT = 300;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Signs for the signed-in user: the hex HMAC-SHA1, keyed with the access token, of timeout,
     * timestamp, nonce and user id written one after the other.
     */
    public ACSignature genSignature() {
        long userId = PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0);
        String token = PreferencesUtils.getString(AC.context, "galbetia_private_token");
        long timestamp = System.currentTimeMillis() / 1000;
        // Eight random bytes become a 16-character hex nonce.
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        String nonceHex = new String(Hex.encodeHex(nonce));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // When there is no token, "-" is used as the key so a signature can still be computed.
            mac.init(new SecretKeySpec((token == null ? "-" : token).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // For example, with user 42, timestamp t and nonce n, the signed text is "300"
            // followed by t, then n, then "42".
            byte[] sign = mac.doFinal((SIGNATURE_TIMEOUT + "" + timestamp + nonceHex + userId).getBytes(StandardCharsets.UTF_8));
            return new ACSignature(timestamp, SIGNATURE_TIMEOUT, nonceHex, new String(Hex.encodeHex(sign)));
        } catch (Exception e) {
            // HmacSHA1 is available on the platform, so a failure here is turned into an unchecked
            // exception rather than being declared.
            throw new IllegalStateException(e);
        }
    }
}
