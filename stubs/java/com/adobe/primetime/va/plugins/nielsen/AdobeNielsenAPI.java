/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeNielsenAPI (no registry serves it): keeps
 * the Nielsen mappings; the opt-out page is the one they name under "nol_optout".
 */
package com.adobe.primetime.va.plugins.nielsen;

import android.content.Context;

import java.util.Map;

public class AdobeNielsenAPI {

    private static Map<String, Object> mappings;

    public static void configure(Context context, Map<String, Object> nielsenMappings) {
        mappings = nielsenMappings;
    }

    public static String optOutUrlString() {
        Object url = mappings == null ? null : mappings.get("nol_optout");
        return url == null ? null : url.toString();
    }
}
