/*
 * Identifies a spooled file by data home and file name, optionally qualified by a spooler name,
 * and converts it to and from a string of the form "oms:[spooler:]dataHome:fileName". Equality and
 * hashing cover all three fields, so the same file with and without a spooler counts as two
 * different locators.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

public class SpoolerResourceLocator extends ResourceLocator {

    public static String PREFIX   = "oms:";

    /**
     * Optional and mutable through spooler(); null means getSystem falls back to the caller's
     * default.
     */
    private String       spooler;

    private final String dataHome;

    private final String fileName;

    public SpoolerResourceLocator(String aDataHome, String aFileName) {
        dataHome = aDataHome;
        fileName = aFileName;
    }

    /**
     * Returns this so a spooler can be chained onto construction, as valueOf does.
     */
    public SpoolerResourceLocator spooler(String aSpooler) {
        spooler = aSpooler;
        return this;
    }

    public String getSystem(String aDefault) {
        return spooler != null ? spooler : aDefault;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDataHome() {
        return dataHome;
    }

    @Override
    public String toString() {
        return spooler == null ? PREFIX + dataHome + ":" + fileName : PREFIX + spooler + ":" + dataHome + ":" + fileName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((spooler == null) ? 0 : spooler.hashCode());
        result = prime * result + ((dataHome == null) ? 0 : dataHome.hashCode());
        result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SpoolerResourceLocator other = (SpoolerResourceLocator) obj;
        if (dataHome == null) {
            if (other.dataHome != null) {
                return false;
            }
        }
        else if (!dataHome.equals(other.dataHome)) {
            return false;
        }
        if (fileName == null) {
            if (other.fileName != null) {
                return false;
            }
        }
        else if (!fileName.equals(other.fileName)) {
            return false;
        }
        if (spooler == null) {
            if (other.spooler != null) {
                return false;
            }
        }
        else if (!spooler.equals(other.spooler)) {
            return false;
        }
        return true;
    }

    /**
     * Drops PREFIX.length() characters without comparing them, then splits on the first and last
     * colon: "oms:jobs:a.txt" has one colon and gives data home "jobs" and file name "a.txt",
     * while "oms:s1:jobs:a.txt" also gives spooler "s1". Text between the first and last colon
     * becomes the data home, and a string with no colon after the prefix makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static SpoolerResourceLocator valueOf(String aStringRepresentation) {
        String string = aStringRepresentation.substring(PREFIX.length());
        int idxA = string.indexOf(':');
        int idxB = string.lastIndexOf(':');
        return idxA == idxB ? new SpoolerResourceLocator(string.substring(0, idxA), string.substring(idxA + 1)) : new SpoolerResourceLocator(string.substring(idxA + 1, idxB), string.substring(idxB + 1)).spooler(string.substring(0, idxA));
    }

}
