package com.bradalin.service;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request to a cloud service, or its answer: the name of the call, its subdomain, its values
 * and an optional binary payload.
 */
public class ACMsg extends ACObject {
    private String name;
    private String subDomain;
    private byte[] payload;

    public static ACMsg getACMsg(String subDomain) {
        ACMsg msg = new ACMsg();
        msg.subDomain = subDomain;
        return msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubDomain() {
        return subDomain;
    }

    /** Reads length bytes of the stream as the payload; a null stream leaves none. */
    public void setStreamPayload(InputStream stream, int length) {
        if (stream == null) {
            payload = null;
            return;
        }
        payload = new byte[length];
        try {
            int read = 0;
            while (read < length) {
                int n = stream.read(payload, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
