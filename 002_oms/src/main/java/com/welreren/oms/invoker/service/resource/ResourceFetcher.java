/*
 * Copies one resource into a local file and later releases it; in ResourceFetcherImpl, null fetch
 * arguments fall back to its constructor values.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResourceFetcher {
    @NotNull FetchedResource fetch (@Nullable Integer aRetries, @Nullable Integer aRetryIntervalMs) throws IOException;
    void release (@NotNull FetchedResource aResource) throws IOException;
}
