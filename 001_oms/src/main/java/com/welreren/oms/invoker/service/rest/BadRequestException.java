/*
 * Checked exception with a message and an optional cause; it adds no fields or behavior beyond
 * Exception.
 */
package com.welreren.oms.invoker.service.rest;

public class BadRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String aMessage) {
        super(aMessage);
    }

    public BadRequestException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }
}
