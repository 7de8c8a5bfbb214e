package com.welreren.oms.invoker.service.lock;

/**
 * Checked failure of a LockService call, carrying a message and an optional cause.
 */
public class LockServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockServiceException(String aMessage) {
        super(aMessage);
    }

    public LockServiceException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }
}
