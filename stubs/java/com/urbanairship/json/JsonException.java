/*
 * Stand-in for Urban Airship's JsonException.
 */
package com.urbanairship.json;

public class JsonException extends Exception {
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
