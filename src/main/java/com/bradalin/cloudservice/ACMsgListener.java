package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;

/**
 * Reads a cloud service's answer.
 */
interface ACMsgListener {
    void finish(ACMsg resp);
}
