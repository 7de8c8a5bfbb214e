/*
 * Small stream helpers: copying one stream fully into another, and closing a resource without
 * letting a failed close reach the caller.
 */
package com.welreren.oms.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {

    /**
     * Copies until the end of the input; neither stream is closed.
     */
    public static long copyStream(InputStream aIn, OutputStream aOut) throws IOException {
        return aIn.transferTo(aOut);
    }

    public static void closeSilently(Closeable aCloseable) {
        if (aCloseable != null) {
            try {
                // Only an IOException from close is swallowed; a RuntimeException still
                // propagates.
                aCloseable.close();
            } catch (IOException e) {
            }
        }
    }
}
