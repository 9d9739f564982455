package com.bradalin.cloudservice;

import com.bradalin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the events the SDK tracks, the latest MAX_EVENTS of them, and logs each.
 */
class ACEventManager {
    static final int MAX_EVENTS = 100;
    final List<ACEvent> events = new ArrayList<>();

    synchronized void track(ACEvent event) {
        if (events.size() == MAX_EVENTS) {
            events.remove(0);
        }
        events.add(event);
        LogUtil.d("ACEventManager", event.toString());
    }
}
