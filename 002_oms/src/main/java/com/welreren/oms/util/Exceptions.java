/*
 * Renders a throwable's full stack trace, causes included, into a String by printing it into an
 * in-memory writer.
 */
package com.welreren.oms.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Exceptions {

    public static String getStackTrace(Throwable aThrowable) {
        final StringWriter result = new StringWriter();
        aThrowable.printStackTrace(new PrintWriter(result));
        return result.toString();
    }
}
