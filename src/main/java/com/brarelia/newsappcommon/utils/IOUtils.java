package com.brarelia.newsappcommon.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Stream helpers.
 */
public class IOUtils {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Closes the stream if there is one, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
