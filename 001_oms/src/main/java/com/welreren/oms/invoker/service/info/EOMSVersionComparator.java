/*
 * Orders dot-separated numeric version strings, with null sorting first. Parts are compared as
 * integers from the left and the first differing part decides, so 1.10 sorts after 1.9. When one
 * version is a prefix of the other, the longer one is greater, so 1.2 < 1.2.0.
 */
package com.welreren.oms.invoker.service.info;

import java.util.Comparator;

/**
 * Compares dot-separated numeric versions, null is less than any version
 */
public class EOMSVersionComparator implements Comparator<String> {

    @Override
    public int compare(String aFirstVersion, String aSecondVersion) {
        if (aFirstVersion == null) return (aSecondVersion == null)? 0: -1;
        if (aSecondVersion == null) return 1;
        String[] firstParts = aFirstVersion.split("\\.");
        String[] secondParts = aSecondVersion.split("\\.");

        try {
            int i;
            for (i = 0; i < firstParts.length && i < secondParts.length; i++) {
                int firstPart = Integer.parseInt(firstParts[i]);
                int secondPart = Integer.parseInt(secondParts[i]);
                if (firstPart != secondPart) break;
            }
            // i is inside both arrays here only after a break on a differing part, and the
            // difference is returned; for 1.3 vs 1.5 that gives 3 - 5 = -2.
            if (i < firstParts.length && i < secondParts.length) {
                return Integer.parseInt(firstParts[i]) - Integer.parseInt(secondParts[i]);
            } else {
                return (firstParts.length < secondParts.length)? -1: ((firstParts.length == secondParts.length)? 0: 1);
            }
        } catch (RuntimeException e) {
            // A non-numeric or empty part such as "1.a" raises NumberFormatException, which is
            // rethrown with both inputs in the message.
            throw new RuntimeException("invalid version(s)[" + aFirstVersion + "][" + aSecondVersion + "]");

		}
    }
}
