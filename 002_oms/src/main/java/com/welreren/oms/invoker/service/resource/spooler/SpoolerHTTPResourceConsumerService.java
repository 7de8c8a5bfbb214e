/*
 * Builds, for a spooler job locator, the properties a consumer needs to download job data over
 * HTTP: a download URL on the configured host and port, a POST flag and a signed map of form
 * fields. Protocol, host, port, system id and signature service all arrive through setters, so
 * they have to be set before getResourceProperties is called; only protocol starts with a value,
 * http. Deletion and checksum lookup are not supported, and start and stop only log the settings.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerHTTPResourceConsumerService
	implements ResourceConsumerService {

	//
	// members
	//
	private Log log;
	
	// injected via setters
	private String protocol;
	private String host;
	private int port;
	private String systemID;
	private SecureSignatureService signatureService;
	
	//
	// ctor
	//
	public SpoolerHTTPResourceConsumerService() {
		log = LogFactory.getLog("eoms.invoker.spooler-http-resource-consumer-service");
		protocol = "http";
	}

	//
	// base
	//
	@Override
	public void delete(ResourceLocator aResource) {
		// Always throws UnsupportedOperationException, so spooler resources cannot be deleted
		// through this service.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMD5(ResourceLocator aResource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ResourceProperties getResourceProperties(ResourceLocator aResource) throws ResourceConsumerServiceException {
		if (aResource == null)
			throw new IllegalArgumentException("resource-locator can not be NULL");

		try {
			// The cast sits inside the try, so a locator of any other type surfaces as a
			// ResourceConsumerServiceException wrapping the ClassCastException.
			SpoolerHTTPResourceLocator resource = (SpoolerHTTPResourceLocator)aResource;
			ResourceProperties resourceProperties = new ResourceProperties();
	        // The URL is assembled by plain string concatenation; with port 8080 its tail is
	        // :8080/oms/eoms/download-job-data.
	        resourceProperties.put("url", new URL(protocol + "://" + host + ":" + port + "/oms/eoms/download-job-data"));
	        resourceProperties.put("http-post", true);
	        // file-name is set only when the locator has a file name, while the post field file
	        // below is put even when that name is null.
	        if (resource.getFileName() != null)
	        	resourceProperties.put("file-name", resource.getFileName());

	        // post-properties
	        Map<String, String> postProperties = new HashMap<String, String>();
	        postProperties.put("info-job-id", resource.getInfoJob());
	        postProperties.put("job-id", resource.getSpoolJob());
	        // getToken is called before the signature entry is put, so the signature is computed
	        // over info-job-id, job-id and file only.
	        postProperties.put("file", resource.getFileName());
	        // signature
	        postProperties.put("signature", signatureService.getToken(postProperties).getSignatureWithHeader());

	        resourceProperties.put("post-properties", postProperties);
	        return resourceProperties;
		}
		catch (Throwable t) {
			// Any Throwable, such as a malformed URL or a failing signature service, is rethrown
			// as ResourceConsumerServiceException with the locator's text form in the message.
			throw new ResourceConsumerServiceException("can not get resource's properties: " + aResource, t);
		}
	}

	//
	// setters
	//
	public void setSignatureService(SecureSignatureService aSignatureService) {
		signatureService = aSignatureService;
	}
	public void setHost(String aHost) {
		host = aHost;
	}

	public void setPort(int aPort) {
		port = aPort;
	}

	public void setProtocol(String aProtocol) {
		protocol = aProtocol;
	}
	public void setSystemID(String aSystemID) {
		systemID = aSystemID;
	}

	//
	// lifecycle
	//
	@Override
	public void start() {
		// Start and stop only log the injected settings; nothing is opened or closed here.
		log.info("started: id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]");		
	}

	@Override
	public void stop() {
		log.info("stopped: id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]");		
	}
}
