package com.bradalin.common;

/**
 * What signs a request for the signed-in user: when it was made (seconds), for how long it holds
 * (seconds), a nonce, and the signature over them.
 */
public class ACSignature {
    private final long timestamp;
    private final long timeout;
    private final String nonce;
    private final String signature;

    public ACSignature(long timestamp, long timeout, String nonce, String signature) {
        this.timestamp = timestamp;
        this.timeout = timeout;
        this.nonce = nonce;
        this.signature = signature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSignature() {
        return signature;
    }
}
