/*
 * Tests that stumplate replaces each {{key}} with its value and throws MissingDataException for a
 * key it has no value for.
 */
package com.brarelia.newsappcommon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StumplateTest {

    /**
     * Builds a map from alternating key/value arguments.
     */
    private static Map<String, String> vals(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void expandsEveryKeyAndKeepsValuesLiteral() {
        String url = StumplateKt.stumplate("http://h/feeds/{{appName}}-{{platform}}/{{appTier}}?u={{url}}",
                vals("appName", "nightly", "platform", "android", "appTier", "prod", "url", "http://x/a$1\\b"));
        assertEquals("http://h/feeds/nightly-android/prod?u=http://x/a$1\\b", url);
    }

    @Test
    public void unknownKeyThrowsMissingData() {
        try {
            StumplateKt.stumplate("http://h/{{appName}}/{{appTier}}", vals("appName", "nightly"));
            // Reached only if no exception is thrown.
            fail();
        } catch (MissingDataException e) {
            assertEquals("No substituion for appTier", e.getMessage());
        }
    }
}
