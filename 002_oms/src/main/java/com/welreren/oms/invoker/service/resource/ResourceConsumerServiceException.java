/*
 * Checked exception carrying a message and, through the second constructor, the cause that led to
 * it.
 */
package com.welreren.oms.invoker.service.resource;

public class ResourceConsumerServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResourceConsumerServiceException(String aMessage) {
        super(aMessage);
    }

    public ResourceConsumerServiceException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
