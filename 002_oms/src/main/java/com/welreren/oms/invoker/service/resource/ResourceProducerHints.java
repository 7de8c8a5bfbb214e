package com.welreren.oms.invoker.service.resource;

import java.util.Properties;

/**
 * Hints passed to createProducer, held as Properties under the keys below. properties stays null
 * until setProperties is called, and the factory reads it without a null check.
 */
public class ResourceProducerHints {
    /*
     * where to store resource, parameter for ResourceFactory, known values is:
     * service-type=spooler : store on spooler server
     * service-type=local : store on local filesystem
     * service-type=eoms : store on other eoms server
     */
    public static final String RESOURCE_PRODUCER = "oms.resource.producer";
    /**
     * Default for RESOURCE_PRODUCER. The factory falls back to it when the key is absent, so hints
     * without the key need a service registered as "local".
     */
    public static final String LOCAL_RESOURCE_PRODUCER = "local";

    /* if not specified local producer is used */
    public static final String SYSTEM_ID = "system-id";
    public static final String DEFAULT_SYSTEM_ID = "default";

    /*
     * Resources must be stored on spooler server described by system-id properties.
     */
    public static final String SPOOLER_RESOURCE_PRODUCER = "spooler";

    /*
     * Resources must be stored on spooler server described by system-id properties.
     */
    public static final String SPOOLER_HTTP_RESOURCE_PRODUCER = "spooler-http";

    /*
     * Resources must be stored on spooler server described by system-id properties.
     */
    public static final String SPOOLER_HTTP_PARTS_RESOURCE_PRODUCER = "spooler-http-by-parts";

    /* points to spooler home dir, producer copy data to spooler */
    public static final String SPOOLER_DATA_HOME = "oms.resource.spooler.data-home";

    /* spooler job which contains info about uploaded job */
    public static final String SPOOLER_INFOJOB = "oms.resource.spooler-http.infojob";

    /* spooler spooljob which contains info about uploaded job */
    public static final String SPOOLER_SPOOLJOB = "oms.resource.spooler-http.spooljob";

    /* folder to which spooler store uploaded file */
    public static final String SPOOLER_FOLDER = "oms.resource.spooler-http.folder";

    /*
     * oms-engine stored in other eoms-engine. Resources must be stored on other eoms-engine server described by
     * system-id properties.
     */
    public static final String EOMS_RESOURCE_PRODUCER = "eoms";

    public static final String PART_MAX_ATTEMPTS = "eoms.service.resource.spooler.upload-by-parts.max-attempts";
    public static final String PART_RETRY_INTERVAL = "eoms.service.resource.spooler.upload-by-parts.retry-interval";

    /**
     * Kept as given, not copied, so later changes by the caller are seen by every reader of these
     * hints.
     */
    private Properties properties;

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties aProperties) {
        this.properties = aProperties;
    }
}
