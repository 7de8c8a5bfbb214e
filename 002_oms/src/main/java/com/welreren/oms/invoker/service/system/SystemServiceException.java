/*
 * Checked exception for system service failures. The three constructors take a message, a cause,
 * or both, and SystemServiceRest's createException overrides build it from either text or an
 * exception.
 */
package com.welreren.oms.invoker.service.system;

import org.jetbrains.annotations.NotNull;

public class SystemServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public SystemServiceException(@NotNull String aMessage) {
        super(aMessage);
    }

    public SystemServiceException(@NotNull Throwable aThrowable) {
        super(aThrowable);
    }

    public SystemServiceException(@NotNull String aMessage, @NotNull Throwable aThrowable) {
        super(aMessage, aThrowable);
    }
}
