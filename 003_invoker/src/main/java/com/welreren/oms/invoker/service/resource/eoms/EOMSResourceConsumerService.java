/*
 * Gives access to resources held by a remote storage service over HTTP, through a shared
 * HttpClient that is configured by setters before use. getResourceProperties makes no request
 * itself: it builds the storage URL from protocol, host, port and the locator's ID, and returns a
 * handler that makes the requests later. open streams the content and must be paired with close to
 * release the connection, while getFileName makes its own JSON metadata request. start and stop
 * only log the configuration; delete and getMD5 are unsupported.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.google.gson.Gson;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceInputStreamHandler;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSResourceConsumerService implements ResourceConsumerService {
	private final Log log = LogFactory.getLog("eoms.invoker.eoms-resource-consumer-service");
	/**
	 * Defaults to http; host, port and httpClient have no defaults and must be set before a
	 * handler makes a request.
	 */
	private String protocol = "http";
	private String host;
	private int port;
	private String systemID;
	private HttpClient httpClient;

	public EOMSResourceConsumerService() {}
	
	@Override
	public void start() {
		log.info(
				"started: "
						+ "id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]"
		);
	}

	@Override
	public void stop() {
		log.info(
				"stopped: "
						+ "id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]"
		);
	}

	@Override
	public void delete(final ResourceLocator aResource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMD5(final ResourceLocator aResource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ResourceProperties getResourceProperties(final ResourceLocator aResource) throws ResourceConsumerServiceException {
		// A null locator fails with IllegalArgumentException before the try block. Any other
		// failure, such as a locator that is not an EOMSResourceLocator or a malformed URL,
		// becomes a ResourceConsumerServiceException.
		if(aResource == null) throw new IllegalArgumentException("resource-locator can not be NULL");
		try {
			final EOMSResourceLocator resource = (EOMSResourceLocator)aResource;
			final URL url = new URL(protocol + "://" + host + ":" + port + "/rest/v1/storage/" + resource.getID());
			
			final ResourceInputStreamHandler handler = new ResourceInputStreamHandler() {
	
				private static final long serialVersionUID = 1L;
				// Holds the download request from open until close; once it is non-null the
				// handler counts as used, so open works only once per handler.
				private GetMethod fileDownloadGet;
	
				@Override
				public InputStream open() throws Exception {
					if(fileDownloadGet != null) throw new IllegalStateException("already opened");
					fileDownloadGet = new GetMethod(url.toString());
					fileDownloadGet.setRequestHeader("Accept", "application/octet-stream");
					int status = httpClient.executeMethod(fileDownloadGet);
					// Any status below 400, 3xx included, counts as success and returns the body;
					// e.g. a 404 raises an IOException that carries the status and its text.
					if(status < HttpStatus.SC_BAD_REQUEST) {
						// The stream reads from the live connection, so it stays usable only until
						// close releases it.
						return fileDownloadGet.getResponseBodyAsStream();
					}
					else {
						throw new IOException("download failed" + " from url[" + url.toString() + "], response=(" + status + ") : " + fileDownloadGet.getStatusText());
					}
				}
	
				@Override
				public void close() {
					// Does nothing if open was never called; errors raised while releasing the
					// connection are swallowed.
					if(fileDownloadGet != null) {
						try {
							fileDownloadGet.releaseConnection();
						} catch(Throwable ignore) {}
					}
				}

				@Override
				public String getFileName() throws Exception {
					GetMethod fileGet = null;
					try {
						fileGet = new GetMethod(url.toString());
						fileGet.setRequestHeader("Accept", "application/json");
						int status = httpClient.executeMethod(fileGet);
						if(status < HttpStatus.SC_BAD_REQUEST) {
							// Parses the body as a JSON object into a map and returns the value of
							// its filename entry as a string.
							final HashMap<String, Object> data = new Gson().fromJson(fileGet.getResponseBodyAsString(), HashMap.class);
							return data.get("filename").toString();
						}
						else {
							throw new IOException("obtaining metadata failed" + " from url[" + url.toString() + "], response=(" + status + ") : " + fileGet.getStatusText());
						}
					}
					finally {
						// Released in finally, so the connection goes back to the client whether
						// the request and the parsing succeed or fail.
						if(fileGet != null) {
							try {
								fileGet.releaseConnection();
							} catch(Throwable ignore) {}
						}
					}
				}
			};
			// The URL is stored in the handler itself, and that handler is returned as the
			// resource's properties.
			handler.put("url", url);
			return ((ResourceProperties)handler);
		}
		catch(Throwable t) {
			throw new ResourceConsumerServiceException("can not get resource's properties: " + aResource, t);
		}
	}

	public void setHost(final String aHost) { host = aHost; }
	public void setPort(final int aPort) { port = aPort; }
	public void setProtocol(final String aProtocol) { protocol = aProtocol; }
	public void setSystemID(final String aSystemID) { systemID = aSystemID; }
	public void setHttpClient(final HttpClient aHttpClient) { httpClient = aHttpClient; }
}
