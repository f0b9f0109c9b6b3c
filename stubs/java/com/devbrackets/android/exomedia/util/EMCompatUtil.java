/*
 * Stand-in for ExoMedia 2.x's EMCompatUtil: this stand-in plays through the platform players, so
 * ExoPlayer is never in use.
 */
package com.devbrackets.android.exomedia.util;

import android.content.Context;

public class EMCompatUtil {
    public static boolean supportsExo(Context context) {
        return false;
    }
}
