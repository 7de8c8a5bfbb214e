/*
 * Builds local producer and consumer services for a system id from Properties, using keys
 * qualified by that id through getFullPropertyKey. A producer needs base-dir and temp-dir, while a
 * consumer needs only base-dir. setSystemService must be called before createProducer, because
 * each new producer service copies the current value at creation.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.system.SystemService;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalResourceServiceRegistry extends AbstractResourceServiceRegistry {
	private final Log log = LogFactory.getLog("eoms.invoker.local-resource-registry");
	private SystemService systemService;

	protected Log log() {
		return log;
	}

	/**
	 * Returns null instead of throwing when either key is missing. Producer and consumer for one
	 * id read the same base-dir key, so the consumer resolves the files that producers commit.
	 */
	protected ResourceProducerService createProducer(String aSystemID, Properties aProperties) {
		if(!containsKeys(aProperties,aSystemID,"base-dir","temp-dir")){
			return null;
		}
		LocalResourceProducerService service = new LocalResourceProducerService();
		service.setSystemID(aSystemID);
		service.setBaseDir( new File(aProperties.getProperty(getFullPropertyKey(aSystemID,"base-dir"))) );
		service.setTempDir( new File(aProperties.getProperty(getFullPropertyKey(aSystemID,"temp-dir"))) );
		service.setSystemService( systemService );
		return service;
	}

	/**
	 * Needs no system service, because consuming only reads or deletes existing files.
	 */
	protected ResourceConsumerService createConsumer(String aSystemID, Properties aProperties) {
		if(!containsKeys(aProperties,aSystemID,"base-dir")){
			return null;
		}
		LocalResourceConsumerService service = new LocalResourceConsumerService();
		service.setSystemID(aSystemID);
		service.setBaseDir( new File(aProperties.getProperty(getFullPropertyKey(aSystemID,"base-dir"))) );
		return service;
	}

	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}
}
