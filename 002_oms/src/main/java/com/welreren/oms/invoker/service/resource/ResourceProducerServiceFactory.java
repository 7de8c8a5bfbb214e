/*
 * Routes each producer request to one of several injected producer services, chosen by the
 * producer type named in the hints. Start and stop only log, and building a descriptor is refused
 * because this class only routes.
 */
package com.welreren.oms.invoker.service.resource;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory routes requests to corresponding service. The factory does not make sense if there is only one factory
 * service.
 */
public class ResourceProducerServiceFactory implements ResourceProducerService {
    private Log log = LogFactory.getLog("eoms.invoker.resource-producer-service-factory");

    private Map<String, ResourceProducerService> services;

    public void setServices(Map<String, ResourceProducerService> aServices) {
        this.services = aServices;
    }

    @Override
    public ResourceProducer createProducer(ResourceProducerHints aHints) {
        // Hints without oms.resource.producer fall back to "local", so an empty Properties is
        // routed to services.get("local"). getProperties() must be non-null, and setServices must
        // have run first.
        String type = aHints.getProperties().getProperty(ResourceProducerHints.RESOURCE_PRODUCER,
                ResourceProducerHints.LOCAL_RESOURCE_PRODUCER);

        ResourceProducerService service = services.get(type);
        // An unknown type, or a missing "local" entry when no type is given, fails here rather
        // than returning null.
        if (service == null) {
            throw new IllegalArgumentException("unknown resource-producer: " + type);
        }

        return service.createProducer(aHints);
    }

    @Override
    public void start() {
        log.info("started");
    }

    @Override
    public void stop() {
        log.info("stopped");
    }

    @Override
    public ResourceProducerServiceDescriptor createProducerServiceDescriptor() {
        throw new UnsupportedOperationException(
                "this method should not be used by composite producer services like factories");
    }
}
