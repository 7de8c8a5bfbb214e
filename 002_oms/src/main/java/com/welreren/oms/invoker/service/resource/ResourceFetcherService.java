/*
 * Builds fetchers for resource locators; the overloads differ in whether the caller or the service
 * supplies the retry count and interval.
 */
package com.welreren.oms.invoker.service.resource;

import org.jetbrains.annotations.NotNull;

public interface ResourceFetcherService {
    /**
     * build fetcher of resource from resource-locator
     */
    @NotNull ResourceFetcher createFetcher (@NotNull ResourceLocator aResource);
    @NotNull ResourceFetcher createFetcher (@NotNull ResourceLocator aResource, int aUpdateRetries, int aRetryIntervalMs);
}
