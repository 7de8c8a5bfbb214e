/*
 * Checked exception for registry failures, carrying a message, a cause, or both.
 */
package com.welreren.oms.invoker.service.worker;

import org.jetbrains.annotations.NotNull;

public class WorkerRegistryException extends Exception {
    public WorkerRegistryException(@NotNull String aMessage) {
        super(aMessage);
    }

    public WorkerRegistryException(@NotNull Throwable aThrowable) {
        super(aThrowable);
    }

    public WorkerRegistryException(@NotNull String aMessage, @NotNull Throwable aThrowable) {
        super(aMessage, aThrowable);
    }
}
