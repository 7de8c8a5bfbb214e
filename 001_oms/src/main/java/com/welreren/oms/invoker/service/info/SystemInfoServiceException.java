/*
 * Checked exception thrown by the SystemInfoService lookups; the constructors take a message, a
 * cause or both and pass them unchanged to Exception.
 */
package com.welreren.oms.invoker.service.info;

/**
 * Most common exception of system information services
 */
public class SystemInfoServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SystemInfoServiceException(String aMessage) {
        super(aMessage);
    }

    public SystemInfoServiceException(Throwable aThrowable) {
        super(aThrowable);
    }

    public SystemInfoServiceException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }
}
