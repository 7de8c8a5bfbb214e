package com.welreren.oms.invoker.service.resource;

import java.util.Map;

/**
 * Flat, string-only description of one producer service (system-id, type, properties) for
 * distributed resource processing. The keys below name entries in properties. The TYPE_ values
 * equal the producer names in ResourceProducerHints, so a type matches the oms.resource.producer
 * hint value.
 */
public class ResourceProducerServiceDescriptor {
    /* properties and their values */
    public static final String BASE_DIR = "baseDir";
    public static final String TEMP_DIR = "tempDir";
    public static final String PROTOCOL = "protocol";
    public static final String HOST = "host";
    /**
     * Values are strings, so numbers are kept as decimal text; a port of 8080 is stored as "8080".
     */
    public static final String PORT = "port";

    /* known types */
    public static final String TYPE_LOCAL = ResourceProducerHints.LOCAL_RESOURCE_PRODUCER;
    public static final String TYPE_SPOOLER = ResourceProducerHints.SPOOLER_RESOURCE_PRODUCER;
    public static final String TYPE_SPOOLER_HTTP = ResourceProducerHints.SPOOLER_HTTP_RESOURCE_PRODUCER;
    public static final String TYPE_EOMS = ResourceProducerHints.EOMS_RESOURCE_PRODUCER;

    private final String id;
    private final String serviceType;

    private final Map<String, String> properties;

    /**
     * Creates service-producer descriptor
     * 
     * @param aID
     *            corresponds to system-id, it's uniq identifier of producer and all its products
     * @param aServiceType
     *            corresponds to service-type of producer (can't be null)
     * @param aProperties
     *            dictionary of properties/params which is used to create producers of products of this service, can
     *            contains any kind informations depends of service type like protocol, port number, url, domain
     *            name/address, filesystem path etc (can't be null)
     */
    public ResourceProducerServiceDescriptor(String aID, String aServiceType, Map<String, String> aProperties) {
        this.id = aID;
        this.serviceType = aServiceType;

        // The map is kept as given, not copied, so changes made by the caller show through
        // getProperties.
        this.properties = aProperties;
    }

    public String getID() {
        return id;
    }

    public String getServiceType() {
        return serviceType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
