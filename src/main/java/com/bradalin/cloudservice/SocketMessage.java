package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.google.gson.JsonElement;

/**
 * A JSON frame from the gateway: the answer to the request of the same seqId, or data pushed for
 * a subscription.
 */
class SocketMessage {
    private String name;
    private int seqId;
    private int errCode;
    private String errMsg;
    private String subDomain;
    private JsonElement payload;

    String getName() {
        return name;
    }

    int getSeqId() {
        return seqId;
    }

    int getErrCode() {
        return errCode;
    }

    String getSubDomain() {
        return subDomain;
    }

    JsonElement getPayload() {
        return payload;
    }

    ACException getError() {
        return new ACException(errCode, errMsg);
    }
}
