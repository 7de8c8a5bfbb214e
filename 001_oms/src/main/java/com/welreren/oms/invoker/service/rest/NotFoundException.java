/*
 * Checked exception with a message and an optional cause; it adds no fields or behavior beyond
 * Exception.
 */
package com.welreren.oms.invoker.service.rest;

public class NotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String aMessage) {
        super(aMessage);
    }

    public NotFoundException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

}
