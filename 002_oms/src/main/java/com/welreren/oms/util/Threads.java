package com.welreren.oms.util;

public final class Threads {

    /**
     * Sleeps; an interrupt ends the sleep early and the interrupt flag is set again.
     */
    public static void sleepSilently(long aMillis) {
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
