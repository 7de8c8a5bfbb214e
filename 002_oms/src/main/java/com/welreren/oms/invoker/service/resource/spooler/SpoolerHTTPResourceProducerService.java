/*
 * Creates one resource producer per job for a single spooler system. createProducer reads the info
 * job, spool job and folder from the hints, builds a base URI from the fixed protocol, host and
 * port, and picks the single-request or by-parts uploader named by the oms.resource.producer hint.
 * Each producer receives a builder from the factory and the shared signature service. The
 * descriptor advertises the type spooler-http with protocol, host and port, and start and stop
 * only log the settings.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.net.URIBuilder;
import org.jetbrains.annotations.NotNull;

public class SpoolerHTTPResourceProducerService
	implements ResourceProducerService {

	//
	// statics
	//
	private final static Log log = LogFactory.getLog("eoms.invoker.spooler-http-resource-producer-service");

	//
	// members
	//
	@NotNull
	private final String systemID;
	@NotNull
	private final SecureSignatureService signatureService;
	@NotNull
	private final HttpClientBuilderFactory httpClientBuilderFactory;
	@NotNull
	private final String protocol;
	@NotNull
	private final String host;
	private final int port;
	private final int chunkSize;

	//
	// ctor
	//
	SpoolerHTTPResourceProducerService(@NotNull String aSystemID,
									   @NotNull SecureSignatureService aSignatureService,
									   @NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
									   @NotNull String aProtocol,
									   @NotNull String aHost,
									   int aPort, int aChunkSize) {
		// The constructor is package-private, so instances come from classes in this package such
		// as the registry; every value stays fixed for the life of the service.
		systemID = aSystemID;
		signatureService = aSignatureService;
		httpClientBuilderFactory = aHttpClientBuilderFactory;
		protocol = aProtocol;
		host = aHost;
		port = aPort;
		chunkSize = aChunkSize;
	}

	//
	// base
	//

	@NotNull
	@Override
	public ResourceProducer createProducer(@NotNull ResourceProducerHints aHints) {
		// hints
		String infoJob = aHints.getProperties().getProperty("oms.resource.spooler-http.infojob");
		String spoolJob = aHints.getProperties().getProperty("oms.resource.spooler-http.spooljob");
		String folder = aHints.getProperties().getProperty("oms.resource.spooler-http.folder");
		// Missing and empty values are both rejected for info job and spool job; the folder is
		// passed on as read.
		if (infoJob == null || infoJob.length() == 0) {
			throw new IllegalArgumentException("info-job is not defined");
		}

		if (spoolJob == null || spoolJob.length() == 0) {
			throw new IllegalArgumentException("spool-job is not defined");
		}

		String resourceProducerPropertyValue = aHints.getProperties().getProperty("oms.resource.producer");
		// A builder is requested from the factory on each call and handed to the new producer.
		HttpClientBuilder httpClientBuilder = httpClientBuilderFactory.getHttpClientBuilder();

		URI baseUri;
		try {
			baseUri = new URIBuilder()
					.setScheme(protocol)
					.setHost(host)
					.setPort(port)
					.setPathSegments("oms", "eoms")
					.build();
		}
		catch (URISyntaxException e) {
			// An invalid protocol or host surfaces as IllegalArgumentException instead of a
			// checked exception.
			throw new IllegalArgumentException(e);
		}
		ResourceProducer producer;
		// Any other value, including a missing hint, ends in IllegalArgumentException naming that
		// value.
		if ("spooler-http".equals(resourceProducerPropertyValue)) {
			producer = new SpoolerHTTPResourceProducer(httpClientBuilder,
					signatureService, baseUri, infoJob, spoolJob, folder
			);
		}
		else if ("spooler-http-by-parts".equals(resourceProducerPropertyValue)) {
			// Only the by-parts producer receives the chunk size and the retry settings copied
			// from the hints.
			producer = new SpoolerHTTPPartsResourceProducer(httpClientBuilder,
					signatureService, baseUri, getPartsResourceProducerParams(aHints), infoJob, spoolJob, folder, chunkSize
			);
		}
		else {
			throw new IllegalArgumentException("resource producer not found [" + resourceProducerPropertyValue + "]");
		}

		return producer;
	}

	private Map<String, Object> getPartsResourceProducerParams(@NotNull ResourceProducerHints aHints) {
		// Both keys are copied with get, so an absent hint is stored as a null value under its key
		// rather than left out.
		Map<String, Object> result = new HashMap<>();
		result.put(
				"eoms.service.resource.spooler.upload-by-parts.max-attempts",
				aHints.getProperties().get("eoms.service.resource.spooler.upload-by-parts.max-attempts")
		);
		result.put(
				"eoms.service.resource.spooler.upload-by-parts.retry-interval",
				aHints.getProperties().get("eoms.service.resource.spooler.upload-by-parts.retry-interval")
		);

		return result;
	}

	@NotNull
	@Override
	public ResourceProducerServiceDescriptor createProducerServiceDescriptor() {
		Map<String, String> props = new HashMap<String, String>();
		props.put("protocol", protocol);
		props.put("host", host);
		props.put("port", String.valueOf(port));
		// The type is always spooler-http, whichever variant createProducer chooses; the port is
		// stored as its decimal string.
		return new ResourceProducerServiceDescriptor(systemID, "spooler-http", props);
	}

	//
	// lifecycle
	//
	@Override
	public void start() {
		// Start and stop only log the settings.
		log.info("started: id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]");
	}

	@Override
	public void stop() {
		log.info("stopped: id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]");
	}
}
