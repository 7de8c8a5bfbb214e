/*
 * Checked exception for work-service failures, built from a message or a cause.
 */
package com.welreren.oms.invoker.service.worker;

import org.jetbrains.annotations.NotNull;

public class WorkerServiceException extends Exception {
    public WorkerServiceException(@NotNull String aReason) {
        super(aReason);
    }

    public WorkerServiceException(@NotNull Throwable aThrowable) {
        super(aThrowable);
    }
}
