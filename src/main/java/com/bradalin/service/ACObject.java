/*
 * Keeps named values in insertion order and converts them to and from org.json objects.
 * toJSONObject and toJson walk nested ACObjects and Lists recursively. fromJSONObject and fromJson
 * walk back, turning JSONObjects into ACObjects, JSONArrays into Lists and JSONObject.NULL into
 * null. The typed getters coerce on read, and equals and hashCode compare the JSON text.
 */
package com.bradalin.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of named values: strings, numbers, booleans, nested objects and lists of them. It is
 * written and read as a JSON object.
 */
public class ACObject {
    /**
     * A LinkedHashMap keeps keys in first-put order, which is the order toJSONObject visits them.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    public ACObject put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = data.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Numbers convert directly and a missing key gives 0; anything else is parsed from its
        // text, so "42" gives 42 while "4.2" throws NumberFormatException.
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        // Narrows with a cast, so values past int range wrap: 4294967297 becomes 1.
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = data.get(key);
        // A missing key becomes the text "null" and so false; only a Boolean or text equal to
        // "true", ignoring case, gives true.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public ACObject getACObject(String key) {
        // Casts without checking, so a value of another type throws ClassCastException; a missing
        // key gives null.
        return (ACObject) data.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object value = data.get(key);
        // A missing key gives a fresh empty list that is not stored. A non-List value throws
        // ClassCastException, while a wrong element type surfaces only when an element is used.
        return value == null ? new ArrayList<T>() : (List<T>) value;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                json.put(entry.getKey(), toJson(entry.getValue()));
            }
        } catch (JSONException e) {
            // Wrapped as unchecked, so callers such as toString need not declare JSONException.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** Fills this object from a JSON object: nested objects become ACObjects and arrays Lists. */
    public void fromJSONObject(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // put replaces any value already under the key, so filling a non-empty object merges
            // into it, with the JSON values winning.
            data.put(key, fromJson(json.get(key)));
        }
    }

    private static Object toJson(Object value) {
        if (value instanceof ACObject) {
            return ((ACObject) value).toJSONObject();
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Null becomes JSONObject.NULL so the key stays in the JSON; org.json drops a key put with
        // plain null.
        return value == null ? JSONObject.NULL : value;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            ACObject object = new ACObject();
            object.fromJSONObject((JSONObject) value);
            return object;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public boolean equals(Object o) {
        // Equal exactly when both serialize to the same JSON text, which keeps equals consistent
        // with hashCode.
        return o instanceof ACObject && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
