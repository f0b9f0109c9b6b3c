/*
 * Stand-in for Urban Airship's JsonMap: a JSON object's entries.
 */
package com.urbanairship.json;

import org.json.JSONObject;

public class JsonMap {

    private final JSONObject map;

    JsonMap(JSONObject map) {
        this.map = map;
    }

    /** The value under the key, or JsonValue.NULL. */
    public JsonValue opt(String key) {
        Object v = map.opt(key);
        return v == null ? JsonValue.NULL : new JsonValue(v);
    }
}
