/*
 * Routes resource operations to per-system producer and consumer services. The systems are
 * discovered from property keys under a resource-type prefix. setResourceType and
 * setPropertiesProvider must be called before start or getSystemIDs, because both read the prefix
 * and the provider's properties. start asks the subclass for one producer and one consumer per
 * system ID and keeps only complete pairs. Later calls pick a service by the system ID in producer
 * hints or in a resource locator, and an unknown ID fails with a RuntimeException.
 */
package com.welreren.oms.invoker.service.resource;

import com.welreren.oms.invoker.spring.EOMSPropertiesProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractResourceServiceRegistry implements ResourceProducerService, ResourceConsumerService, ResourceFetcherService {
    public static final String DEFAULT_SYSTEM_ID    = "default";
    public static final String FETCHER_KEYWORD      = "fetcher";

    /**
     * Keyed by system ID and rebuilt on each start, so lookups only see systems registered by the
     * latest start; stop iterates these same maps.
     */
    private Map<String, ResourceProducerService> producers;
    private Map<String, ResourceConsumerService> consumers;
    private File workDir;
    protected HttpClient httpClient;
    private EOMSPropertiesProvider propertiesProvider;
    /**
     * Set by setResourceType, e.g. "eoms.resource.spooler."; every property key this registry
     * reads or parses begins with it.
     */
    private String prefix;

    protected abstract Log log();
    
    /**
     * Subclasses return null when a system cannot be built from the properties, and start then
     * skips that system.
     */
    protected abstract @Nullable ResourceProducerService createProducer(String aSystemID, Properties aProperties);
    protected abstract @Nullable ResourceConsumerService createConsumer(String aSystemID, Properties aProperties);

    /**
     * Returns true only if every given key exists under the system's full property key, and true
     * when no keys are given.
     */
    protected boolean containsKeys (
            Properties aProperties
        ,   String aSystemID
        ,   String ... aKeys)
    {
        for (String next : aKeys) {
            if (!aProperties.containsKey(getFullPropertyKey(aSystemID, next))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void start() {
        producers = new HashMap<String, ResourceProducerService>();
        consumers = new HashMap<String, ResourceConsumerService>();

        Properties properties = propertiesProvider.getProperties();

        for (String next : getSystemIDs(properties)) {
            ResourceProducerService p = createProducer(next, properties);
            ResourceConsumerService c = createConsumer(next, properties);

            // A system is kept only as a pair, so every ID in producers also has a consumer and
            // the two lookups stay consistent.
            if (p == null || c == null) {
                log().debug("can't create system with id[" + next + "] -> " +
                                (p == null ? "producer is null, " : "") +
                                (c == null ? "consumer is null, " : "") +
                                "skipping system");
                continue;
            }

            producers.put(next, p);
            consumers.put(next, c);
        }

        // All producers start before any consumer; stop uses the same order.
        for (ResourceProducerService next : producers.values()) {
            next.start();
        }

        for (ResourceConsumerService next : consumers.values()) {
            next.start();
        }

        log().info("started");
    }

    @Override
    public void stop() {
        for (ResourceProducerService next : producers.values()) {
            next.stop();
        }

        for (ResourceConsumerService next : consumers.values()) {
            next.stop();
        }

        log().info("stopped");
    }

    /**
     * Only the three listed types are accepted; any other value, null included, throws before
     * prefix changes.
     */
    public void setResourceType (String aResourceType) {
        Set<String> s = new HashSet<String>();
        s.add("local");
        s.add("spooler");
        s.add("eoms");

        if (!s.contains(aResourceType)) {
            throw new RuntimeException("unknown resource-type[" + aResourceType + "]");
        }

        prefix = "eoms.resource." + aResourceType + ".";
    }

    public void setPropertiesProvider(EOMSPropertiesProvider aPropertiesProvider) {
        propertiesProvider = aPropertiesProvider;
    }

    public void setWorkDir (File aWorkDir) {
        workDir = aWorkDir;
    }

    public void setHttpClient(HttpClient aHttpClient) {
        httpClient = aHttpClient;
    }

    public List<ResourceProducerServiceDescriptor> getProducerServiceDescriptors() {
        List<ResourceProducerServiceDescriptor> producerDescriptors = new ArrayList<ResourceProducerServiceDescriptor>();

        // A producer whose descriptor call throws is logged and left out, so one failing system
        // does not hide the others' descriptors.
        for (ResourceProducerService producerService : producers.values()) {
            ResourceProducerServiceDescriptor d = null;
            try {
                d = producerService.createProducerServiceDescriptor();
            } catch (Throwable t) {
                log().warn("can't create descriptor for producer-service[" + producerService.toString() + "]", t);
            }

            if (d != null) producerDescriptors.add(d);
        }

        return producerDescriptors;
    }

    private @NotNull ResourceProducerService getProducerService (ResourceProducerHints aHints) {
        // Hints without a "system-id" property go to the "default" system.
        String key = aHints.getProperties().getProperty("system-id", DEFAULT_SYSTEM_ID);
        ResourceProducerService service = producers.get(key);
        if (service == null) {
            throw new RuntimeException("unknown resource-system-id[" + key + "]");
        }
        return service;
    }

    @Override
    public @NotNull ResourceProducer createProducer (@NotNull ResourceProducerHints aHints) {
        return getProducerService(aHints).createProducer(aHints);
    }

    @Override
    public @NotNull ResourceProducerServiceDescriptor createProducerServiceDescriptor() {
        // A registry has no descriptor of its own; per-system descriptors come from
        // getProducerServiceDescriptors.
        throw new UnsupportedOperationException ("this method should not be used by composite producer services like registries");
    }

    private ResourceConsumerService getConsumerService (ResourceLocator aResource) {
        // The locator is asked for its system ID with "default" as the argument, and that ID must
        // match a system kept by start.
        String key = aResource.getSystem(DEFAULT_SYSTEM_ID);
        ResourceConsumerService service = consumers.get(key);
        if (service == null) {
            throw new RuntimeException("unknown resource-system-id[" + key + "]");
        }
        return service;
    }

    public ResourceProperties getResourceProperties (ResourceLocator aResource) throws ResourceConsumerServiceException {
        return getConsumerService(aResource).getResourceProperties(aResource);
    }

    public String    getMD5                (ResourceLocator aResource) throws ResourceConsumerServiceException {
        return getConsumerService(aResource).getMD5(aResource);
    }

    public void    delete                (ResourceLocator aResource) throws ResourceConsumerServiceException {
        getConsumerService(aResource).delete(aResource);
    }

    @Override
    public @NotNull ResourceFetcher createFetcher (@NotNull ResourceLocator aResource, int aUpdateRetries, int aRetryIntervalMs) {
        // Each call builds a new fetcher bound to the consumer of the locator's system, so an
        // unknown system fails here, before any fetch.
        return new ResourceFetcherImpl(workDir, getConsumerService(aResource), aResource, httpClient, aUpdateRetries, aRetryIntervalMs);
    }

    @Override
    public @NotNull ResourceFetcher createFetcher (@NotNull ResourceLocator aResource) {
        // Retry settings are required here; ResourceFetcherServiceFactory supplies them through
        // the three-argument overload.
        throw new UnsupportedOperationException ("this method should not be used by composite producer services like registries");
    }

    protected final String getFullPropertyKey (String aSystemID, String aKey) {
        // With prefix "eoms.resource.local.", key "path" maps to "eoms.resource.local.path" for
        // "default" and to "eoms.resource.local.sys2.path" for "sys2".
        return DEFAULT_SYSTEM_ID.equals(aSystemID) ? (prefix + aKey) : (prefix + aSystemID + "." + aKey);
    }

    public @NotNull Set<String> getSystemIDs () {
        return getSystemIDs(propertiesProvider.getProperties());
    }

    /**
     * Reverses getFullPropertyKey: the segment after the prefix and before the next dot is the ID,
     * and a key with no further dot belongs to "default". For prefix "eoms.resource.spooler.",
     * "eoms.resource.spooler.host" gives "default" and "eoms.resource.spooler.sys2.host" gives
     * "sys2"; duplicates collapse in the set.
     */
    public @NotNull Set<String> getSystemIDs (@NotNull Properties aProperties) {
        Set<String>      keys = new HashSet<String>();

        for (Object next : aProperties.keySet()) {
            String k = next.toString();

            if (k.startsWith(prefix)) {
                k = k.substring(prefix.length());
                int idx = k.indexOf(".");

                // An idx of 0 means the remainder starts with a dot, which also counts as
                // "default".
                keys.add(idx > 0 ? k.substring(0, idx) : DEFAULT_SYSTEM_ID);
            }
        }

        // "fetcher" is never reported as a system ID, even when keys begin with prefix +
        // "fetcher.".
        keys.remove(FETCHER_KEYWORD);

        return keys;
    }
}
