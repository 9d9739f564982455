/*
 * Builds an apm_app_task event for a task action, filling the event's data object with the
 * destination, the optional id and name, and the task type.
 */
package com.bradalin.cloudservice;

import org.json.JSONException;

class ACTaskEvent extends ACEvent {
    static final String DEVICE = "device";
    static final String UDS = "uds";

    static final String CREATE = "create";
    static final String MODIFY = "modify";
    static final String DELETE = "delete";
    static final String START = "start";
    static final String STOP = "stop";

    static final String SINGLE = "single";
    static final String GROUP = "group";

    /**
     * taskId is stored as a string, and taskId or taskName are left out when null; a JSONException
     * is printed and the event keeps the fields added before it.
     */
    ACTaskEvent(String eventName, String dest, Long taskId, String taskName, String taskType) {
        super("apm_app_task", eventName, null);
        try {
            data.put("dest", dest);
            if (taskId != null) {
                data.put("task_id", String.valueOf(taskId));
            }
            if (taskName != null) {
                data.put("task_name", taskName);
            }
            data.put("task_type", taskType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
