/*
 * Wraps JSONObject so that put throws no checked exception and accepts any value. Each put
 * overload funnels into put(String, Object), which converts the value with toJson. A JSONException
 * from the underlying put is rethrown as an IllegalArgumentException naming the key.
 */
package com.teltevik.analytics.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;

/**
 * A JSONObject whose put does not throw a checked exception. Values that JSON does not know
 * (arrays, IconData, UUID...) are stored as arrays of their elements and as their toString().
 */
public class JsonMap extends JSONObject {

    public JsonMap() {
    }

    public JsonMap(String json) throws JSONException {
        super(json);
    }

    @Override
    public JsonMap put(String name, Object value) {
        try {
            // JSONObject rejects non-finite numbers such as NaN, which then surface here as an
            // IllegalArgumentException.
            super.put(name, toJson(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Can't put " + name, e);
        }
        return this;
    }

    @Override
    public JsonMap put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JsonMap put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JsonMap put(String name, long value) {
        return put(name, (Object) value);
    }

    private static Object toJson(Object value) {
        if (value == null) {
            return null;
        }
        // Arrays, primitive ones included, are read by reflection and converted element by
        // element, recursively. Null elements become JSONObject.NULL so the array keeps its
        // length, e.g. new int[]{1, 2} becomes [1,2].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object element = toJson(Array.get(value, i));
                array.put(element == null ? JSONObject.NULL : element);
            }
            return array;
        }
        Object wrapped = JSONObject.wrap(value);
        // A value that wrap cannot convert falls back to its toString().
        return wrapped != null ? wrapped : value.toString();
    }
}
