/*
 * Checked exception that only passes a message and, optionally, a cause on to Exception.
 */
package com.welreren.oms.invoker.service.rest;

public class UnsupportedRestMethodException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedRestMethodException(final String aMessage) {
        super(aMessage);
    }

    public UnsupportedRestMethodException(final String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }
}
