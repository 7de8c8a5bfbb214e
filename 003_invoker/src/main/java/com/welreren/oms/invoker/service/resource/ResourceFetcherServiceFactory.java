/*
 * Hands fetcher creation to a service chosen by the locator's class and checks the configuration
 * at start-up. The services map is keyed by the fully qualified class name of a locator, and
 * createFetcher passes the factory's retry count and retry interval to the service it picks. start
 * compares the system IDs that registry services declare with their producer descriptor IDs and
 * only logs warnings; neither start nor stop changes any state.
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
	private final Map<String, ResourceFetcherService> services;
	private final int updateRetries;
	private final int retryIntervalMs;
	
	public ResourceFetcherServiceFactory(
			@NotNull final Map<String, ResourceFetcherService> aServices,
			final int aUpdateRetries,
			final int aRetryIntervalMs
	) {
		services = aServices;
		updateRetries = aUpdateRetries;
		retryIntervalMs = aRetryIntervalMs;
	}
	
	public Map<String, ResourceFetcherService> getServices() {return services;}

	@Override
	@NotNull
	public ResourceFetcher createFetcher(@NotNull final ResourceLocator aResource) {
		// The lookup uses the exact runtime class name, so a locator subclass needs its own entry;
		// e.g. a locator of class x.FooLocator needs the key "x.FooLocator". Locators with no
		// entry fail with IllegalArgumentException.
		final ResourceFetcherService service = services.get(aResource.getClass().getName());
		if(service == null) {
			throw new IllegalArgumentException("unknown resource locator class: " + aResource.getClass().getName());
		}
		return service.createFetcher(aResource, updateRetries, retryIntervalMs);
	}

	@Override
	@NotNull
	public ResourceFetcher createFetcher(@NotNull final ResourceLocator aResource, final int aRetries, final int aRetryIntervalMs) {
		// Retry settings come only from the factory's own fields, so this overload is not served
		// here.
		throw new UnsupportedOperationException("not implemented");
	}

	public void start() {
		// Only services that are AbstractResourceServiceRegistry instances contribute IDs; e.g.
		// systems {a, b} and descriptors {b} leave {a}, which gets one warning.
		final Set<String> systemIDs = collectSystemIDs(services.values());
		final Set<String> descriptorIDs = collectDescriptorIDs(services.values());
		
		// warn about configured systems that have no matching producer descriptor
		systemIDs.removeAll(descriptorIDs);
		for(final String id: systemIDs) {
			log.warn("can't create system with id[" + id + "], possible configuration error -> skipping system");
		}
		
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	@NotNull
	private static Set<String> collectDescriptorIDs(@NotNull final Collection<ResourceFetcherService> aServices) {
		final Set<String> result = new HashSet<String>();
		for(final ResourceFetcherService service: aServices) {
			if(service instanceof AbstractResourceServiceRegistry) {
				final AbstractResourceServiceRegistry registry = (AbstractResourceServiceRegistry)service; 
				// IDs are collected into a set, so the same ID in several registries counts once.
				for(final ResourceProducerServiceDescriptor descriptor: registry.getProducerServiceDescriptors()) {
					result.add(descriptor.getID());
				}
			}
		}
		return result;
	}

	@NotNull
	private static Set<String> collectSystemIDs(@NotNull final Collection<ResourceFetcherService> aServices) {
		final Set<String> result = new HashSet<String>();
		for(final ResourceFetcherService service: aServices) {
			if(service instanceof AbstractResourceServiceRegistry) {
				final AbstractResourceServiceRegistry registry = (AbstractResourceServiceRegistry)service; 
				result.addAll(registry.getSystemIDs());
			}
		}
		return result;
	}
}
