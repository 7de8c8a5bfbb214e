/*
 * Builds spooler producer and consumer services for a system ID from configuration properties,
 * returning null when a required key is missing. A producer needs "base-dir" and "temp-dir", a
 * consumer only "base-dir", and both read it through the same key lookup, so for one system ID
 * they share the same spool root.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerResourceServiceRegistry extends AbstractResourceServiceRegistry {

    private final Log log = LogFactory.getLog("eoms.invoker.spooler-resource-registry");

    @Override
    protected Log log() {
        return log;
    }

    @Override
    protected ResourceProducerService createProducer(String aSystemID, Properties aProperties) {
        // Returns null rather than throwing when a key is absent, so a system configured with only
        // "base-dir" gets a consumer but no producer.
        if (!containsKeys(aProperties, aSystemID, "base-dir", "temp-dir")) return null;
        SpoolerResourceProducerService service = new SpoolerResourceProducerService();
        service.setSystemID(aSystemID);
        service.setBaseDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID, "base-dir"))));
        service.setTempDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID, "temp-dir"))));
        return service;
    }

    @Override
    protected ResourceConsumerService createConsumer(String aSystemID, Properties aProperties) {
        if (!containsKeys(aProperties, aSystemID, "base-dir")) return null;
        SpoolerResourceConsumerService service = new SpoolerResourceConsumerService();
        service.setSystemID(aSystemID);
        service.setBaseDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID, "base-dir"))));
        return service;
    }

}
