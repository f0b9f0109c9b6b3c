/*
 * Stand-in for Urban Airship's JsonValue: a parsed JSON value, over org.json.
 */
package com.urbanairship.json;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonValue {

    public static final JsonValue NULL = new JsonValue(null);

    private final Object value;

    JsonValue(Object value) {
        this.value = value;
    }

    public static JsonValue parseString(String json) throws JsonException {
        if (json == null || json.isEmpty()) {
            return NULL;
        }
        try {
            return new JsonValue(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new JsonException("Unable to parse string", e);
        }
    }

    /** The map this value holds, or an empty map. */
    public JsonMap optMap() {
        return new JsonMap(value instanceof JSONObject ? (JSONObject) value : new JSONObject());
    }

    /** The string this value holds, or the default. */
    public String getString(String defaultValue) {
        return value instanceof String ? (String) value : defaultValue;
    }
}
