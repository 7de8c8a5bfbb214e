/*
 * Chooses a fetcher service by the runtime class name of a resource locator and creates fetchers
 * with the retry count and interval fixed at construction. start only reports configuration
 * problems: it logs as warnings the system IDs that registries find in their properties but that
 * no producer descriptor reports.
 */
package com.welreren.oms.invoker.service.resource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ResourceFetcherServiceFactory implements ResourceFetcherService {
    private final Log log = LogFactory.getLog("eoms.invoker.resource-fetcher-service-factory");

    /**
     * Keys are fully qualified class names from getClass().getName(), so each locator subclass
     * needs its own entry; a superclass entry does not match.
     */
    private final Map<String, ResourceFetcherService> services;
    private final int updateRetries;
    private final int retryIntervalMs;

    public ResourceFetcherServiceFactory(@NotNull Map<String, ResourceFetcherService> aServices, int aUpdateRetries, int aRetryIntervalMs) {
        services = aServices;
        updateRetries = aUpdateRetries;
        retryIntervalMs = aRetryIntervalMs;
    }

    public Map<String, ResourceFetcherService> getServices() {
        return services;
    }

    @Override
    @NotNull
    public ResourceFetcher createFetcher(@NotNull ResourceLocator aResource) {
        // An unregistered locator class is rejected before any fetch.
        ResourceFetcherService service = services.get(aResource.getClass().getName());
        if (service == null) {
            throw new IllegalArgumentException ("unknown resource locator class: " + aResource.getClass().getName());
        }
        return service.createFetcher(aResource, updateRetries, retryIntervalMs);
    }

    @Override
    public @NotNull ResourceFetcher createFetcher(@NotNull ResourceLocator aResource, int aRetries, int aRetryIntervalMs) {
        // Retry settings come only from the constructor; callers use the one-argument overload.
        throw new UnsupportedOperationException("not implemented");
    }

    public void start() {
        Set<String>     systemIDs           = collectSystemIDs(services.values());
        Set<String>     descriptorIDs       = collectDescriptorIDs(services.values());

        // What remains are system IDs that no descriptor reports; services that are not registries
        // add nothing to either set.
        systemIDs.removeAll(descriptorIDs);
        for (String id : systemIDs) {
            log.warn("can't create system with id[" + id + "], possible configuration error -> skipping system");
        }

        log.info("started");
    }

    public void stop() {
        //nothing to stop now..
        log.info("stopped");
    }

    private static @NotNull Set<String> collectDescriptorIDs (@NotNull Collection<ResourceFetcherService> aServices) {
        Set<String> result = new HashSet<String>();

        for (ResourceFetcherService service : aServices) {
            if (service instanceof AbstractResourceServiceRegistry) {
                AbstractResourceServiceRegistry registry = (AbstractResourceServiceRegistry) service;
                for (ResourceProducerServiceDescriptor descriptor : registry.getProducerServiceDescriptors()) {
                    result.add(descriptor.getID());
                }
            }
        }

        return result;
    }
    
    private static @NotNull Set<String> collectSystemIDs (@NotNull Collection<ResourceFetcherService> aServices) {
        Set<String> result = new HashSet<String>();

        for (ResourceFetcherService service : aServices) {
            if (service instanceof AbstractResourceServiceRegistry) {
                AbstractResourceServiceRegistry registry = (AbstractResourceServiceRegistry) service;
                result.addAll(registry.getSystemIDs());
            }
        }

        return result;
    }
}
