/*
 * Is serialised by Gson into the JSON frame sent to the gateway. Its callback stays on the object
 * so the answer with the same seqId can be handed back.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACSignature;
import com.google.gson.Gson;

/**
 * A JSON frame sent to the gateway: the call, its seqId, the signature and the payload.
 */
class SocketRequest {
    private final String name;
    private int seqId;
    private String subDomain;
    private long userId;
    private ACSignature signature;
    private Object payload;
    /**
     * transient keeps Gson from writing the callback into the frame; it stays only on the client.
     */
    private transient VoidCallback callback;

    SocketRequest(String name) {
        this.name = name;
    }

    void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    void setSignature(long userId, ACSignature signature) {
        this.userId = userId;
        this.signature = signature;
    }

    void setPayload(Object payload) {
        this.payload = payload;
    }

    void setCallback(VoidCallback callback) {
        this.callback = callback;
    }

    BaseCallback getCallback() {
        return callback;
    }

    String toJson() {
        // Gson writes the fields under their own names (name, seqId, subDomain, userId, signature,
        // payload) and by default leaves out those that are null.
        return new Gson().toJson(this);
    }
}
