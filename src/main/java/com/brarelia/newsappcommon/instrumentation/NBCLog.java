/*
 * Each method passes its message through String.valueOf before logging, so a null message is
 * logged as the text "null". The three-argument forms also hand the throwable to Log for its stack
 * trace.
 */
package com.brarelia.newsappcommon.instrumentation;

import android.util.Log;

/**
 * The app's logging front: every level goes to android.util.Log under the caller's tag.
 */
public class NBCLog {

    public static void v(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }

    public static void v(String tag, String msg, Throwable t) { Log.v(tag, String.valueOf(msg), t); }

    public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void d(String tag, String msg, Throwable t) { Log.d(tag, String.valueOf(msg), t); }

    public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void i(String tag, String msg, Throwable t) { Log.i(tag, String.valueOf(msg), t); }

    public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

    public static void w(String tag, String msg, Throwable t) { Log.w(tag, String.valueOf(msg), t); }

    /**
     * e is the highest of the five levels here. Each level has the same two overloads as Log
     * itself: (tag, msg) and (tag, msg, throwable).
     */
    public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }

    public static void e(String tag, String msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }
}
