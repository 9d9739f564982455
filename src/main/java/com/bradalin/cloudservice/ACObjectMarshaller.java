/*
 * Converts an ACObject to and from UTF-8 bytes through its JSON text, so one side reads back what
 * the other wrote.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an ACObject as UTF-8 JSON, and reads it back.
 */
class ACObjectMarshaller {
    static byte[] marshal(ACObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void unmarshal(ACObject object, byte[] data) throws IOException {
        try {
            object.fromJSONObject(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            // A JSON failure is rethrown as an IOException, so callers have one exception type for
            // bad data.
            throw new IOException(e);
        }
    }
}
