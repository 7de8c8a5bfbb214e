/*
 * Creates spooler HTTP producer and consumer services for a system id from configuration
 * properties, reading that system's protocol, host and port keys through getFullPropertyKey. The
 * signature service and chunk size arrive through setters and are copied into each service when it
 * is created, so they must be set before createProducer or createConsumer runs.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerHTTPResourceServiceRegistry extends AbstractResourceServiceRegistry {
	
	//
	// members
	//
	private final Log log;

	// injected via setters
	private SecureSignatureService signatureService;
	/**
	 * Stays zero when never set; it is passed unchanged to each producer service as its chunk
	 * size.
	 */
	private int chunkSizeBytes;
	
	public SpoolerHTTPResourceServiceRegistry() {
		log = LogFactory.getLog("eoms.invoker.spooler-http-resource-registry");
	}

	//
	// base
	//
	@Override
	protected Log log() {
		return log;
	}

	@Override
	protected ResourceProducerService createProducer(String aSystemID, Properties aProperties) {
		// Returns null when containsKeys is false for protocol, host and port, so that system gets
		// no producer service; a port that is not a number makes parseInt throw
		// NumberFormatException.
		if (!containsKeys(aProperties, aSystemID, "protocol", "host", "port")) return null;

		// Each producer service gets its own newly created HttpClientBuilderFactory.
		return new SpoolerHTTPResourceProducerService(aSystemID,
				signatureService,
				new HttpClientBuilderFactory(5,
						60 * 1000,
						""
				),
				aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")),
				aProperties.getProperty(getFullPropertyKey(aSystemID, "host")),
				Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))),
				chunkSizeBytes
		);
	}

	@Override
	protected ResourceConsumerService createConsumer(String aSystemID, Properties aProperties) {
		// Uses the same key check as createProducer; the consumer is filled through setters,
		// including the signature service it uses to sign download fields.
		if (!containsKeys(aProperties, aSystemID, "protocol", "host", "port")) return null;


		SpoolerHTTPResourceConsumerService service = new SpoolerHTTPResourceConsumerService();
		service.setSystemID(aSystemID);
		service.setProtocol(aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")));
		service.setHost(aProperties.getProperty(getFullPropertyKey(aSystemID, "host")));
		service.setPort(Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))));
		service.setSignatureService(signatureService);
		return service;
	}

	//
	// setters
	//
	public void setSignatureService(SecureSignatureService aSignatureService) {
		signatureService = aSignatureService;
	}

	public void setChunkSizeBytes(int aChunkSizeBytes) {
		chunkSizeBytes = aChunkSizeBytes;
	}
}
