/*
 * Contract for requesting work and reporting status to the work server, plus the service URI it
 * talks to.
 */
package com.welreren.oms.invoker.service.worker;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public interface WorkerService {
    @NotNull
    WorkResponse getWork(@NotNull WorkRequest aRequest) throws WorkerServiceException;

    @NotNull
    UpdateResponse updateStatus(@NotNull UpdateRequest aRequest) throws WorkerServiceException;

    @NotNull
    URI getServiceUri();
}
