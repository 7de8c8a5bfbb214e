/*
 * String helpers that URL-encode form values as UTF-8, format byte counts with binary units, and
 * build random strings from a shared SecureRandom.
 */
package com.welreren.oms.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class Strings {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String urlEncode(String aValue) {
        return URLEncoder.encode(aValue, StandardCharsets.UTF_8);
    }

    /**
     * Formats a byte count with a binary unit, e.g. "1.5 MB".
     */
    public static String readableFileSize(long aSize) {
        if (aSize < 1024) {
            return aSize + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double size = aSize;
        int unit = -1;
        // Divides by 1024 until the size drops below 1024 or EB is reached; for example 1536 gives
        // one division, size 1.5 at unit 0, so "1.5 KB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %s", size, units[unit]);
    }

    /**
     * A string of aLength characters picked at random from aAlphabet.
     */
    public static String random(String aAlphabet, int aLength) {
        // A negative aLength throws from the StringBuilder constructor.
        final StringBuilder result = new StringBuilder(aLength);
        for (int i = 0; i < aLength; i++) {
            // Each character is drawn uniformly; an empty alphabet makes nextInt throw
            // IllegalArgumentException unless aLength is 0.
            result.append(aAlphabet.charAt(RANDOM.nextInt(aAlphabet.length())));
        }
        return result.toString();
    }
}
