/*
 * Builds an eoms producer service and an eoms consumer service for one system ID from a Properties
 * set. It uses the base registry's key lookup and its httpClient. Both need protocol, host and
 * port entries for that system ID; when any is missing, the method returns null instead of a
 * service.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates eoms producer and consumer services from properties.
 */
public class EOMSResourceServiceRegistry extends AbstractResourceServiceRegistry {
    private final Log    log = LogFactory.getLog("eoms.invoker.eoms-resource-registry");

    @Override
    protected Log log() {
        return log;
    }

    @Override
    protected ResourceProducerService createProducer(String aSystemID, Properties aProperties) {
        // Property names are resolved through getFullPropertyKey together with the system ID, so
        // each system ID keeps its own set of settings.
        if (!containsKeys(aProperties, aSystemID, "protocol", "host", "port")) {
            return null;
        }

        EOMSResourceProducerService producer = new EOMSResourceProducerService();
        producer.setSystemID(aSystemID);
        producer.setProtocol(aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")));
        producer.setHost(aProperties.getProperty(getFullPropertyKey(aSystemID, "host")));
        // A port value that is present but not numeric throws NumberFormatException here, after
        // the presence check has passed.
        producer.setPort(Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))));
        // Every producer service built here shares the registry's single HttpClient with the
        // consumers.
        producer.setHttpClient(httpClient);

        return producer;
    }

    @Override
    protected ResourceConsumerService createConsumer(String aSystemID, Properties aProperties) {
        // Uses the same required keys as the producer, so both services for a system ID are
        // created or neither is.
        if (!containsKeys(aProperties, aSystemID, "protocol", "host", "port")) {
            return null;
        }

        EOMSResourceConsumerService consumer = new EOMSResourceConsumerService();
        consumer.setSystemID(aSystemID);
        consumer.setProtocol(aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")));
        consumer.setHost(aProperties.getProperty(getFullPropertyKey(aSystemID, "host")));
        consumer.setPort(Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))));
        consumer.setHttpClient(httpClient);

        return consumer;
    }

}
