/*
 * Reads resources kept on another eoms server over HTTP. getResourceProperties turns a locator
 * into the storage URL built from the configured protocol, host and port plus the locator's ID. It
 * returns a lazy handler: open streams the body, close releases that download's connection, and
 * getFileName makes its own JSON metadata request. delete and getMD5 always throw. Every request
 * uses the HttpClient injected by setter, so host, port and client must be set before a handler is
 * used.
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
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer resource from other eoms-oms/appliance.
 */
public class EOMSResourceConsumerService implements ResourceConsumerService {
    private final Log log = LogFactory.getLog("eoms.invoker.eoms-resource-consumer-service");

    /**
     * Protocol defaults to "http"; port stays 0 until setPort is called.
     */
    private String protocol = "http";
    private String host;
    private int    port;
    private String systemID;

    private HttpClient httpClient;

    @Override
    public void delete(ResourceLocator aResource) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getMD5(ResourceLocator aResource) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResourceProperties getResourceProperties(ResourceLocator aResource) throws ResourceConsumerServiceException {
        if (aResource == null) {
            throw new IllegalArgumentException("resource-locator can not be NULL");
        }

        try {
            // A locator of any other type raises ClassCastException, which the catch below wraps
            // into ResourceConsumerServiceException.
            final EOMSResourceLocator resource = (EOMSResourceLocator) aResource;

            final URL url = new URL(protocol + "://" + host + ":" + port + "/rest/v1/storage/" + resource.getID());

            // No request is sent here; network access waits until open or getFileName is called on
            // the handler.
            final ResourceInputStreamHandler handler = new ResourceInputStreamHandler() {
                private static final long serialVersionUID = 1L;

                private GetMethod fileDownloadGet;

                @Override
                public InputStream open() throws Exception {
                    // A handler opens at most once: fileDownloadGet is never reset, so a second
                    // open throws even after close.
                    if (fileDownloadGet != null) {
                        throw new IllegalStateException("already opened");
                    }

                    fileDownloadGet = new GetMethod(url.toString());
                    fileDownloadGet.setRequestHeader("Accept", "application/octet-stream");

                    int status = httpClient.executeMethod(fileDownloadGet);
                    // Only statuses 400 and above fail; 3xx responses are treated as success.
                    if (status >= 400) {
                        throw new IOException("download failed from url[" + url + "], response=(" + status + ") : "
                                + fileDownloadGet.getStatusText());
                    }

                    // stream is read directly from the response; the connection is released in close()
                    return fileDownloadGet.getResponseBodyAsStream();
                }

                @Override
                public void close() {
                    // The download connection is released only here, so it stays held until close
                    // is called; close does nothing if open never ran.
                    if (fileDownloadGet != null) {
                        try {
                            fileDownloadGet.releaseConnection();
                        } catch (Throwable t) {
                            /* do nothing */
                        }
                    }
                }

                @Override
                public String getFileName() throws Exception {
                    GetMethod fileGet = null;

                    // getFileName reads the whole response as a string and releases its own
                    // connection in finally, independently of any open download.
                    try {
                        // no streaming
                        fileGet = new GetMethod(url.toString());
                        fileGet.setRequestHeader("Accept", "application/json");

                        // download metadata
                        int status = httpClient.executeMethod(fileGet);
                        if (status >= 400) {
                            throw new IOException("obtaining metadata failed from url[" + url.toString()
                                    + "], response=(" + status + ") : " + fileGet.getStatusText());
                        }

                        // If the JSON has no "filename" entry, get returns null and toString
                        // throws; the outer catch does not apply because this runs later.
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> data = new Gson().fromJson(fileGet.getResponseBodyAsString(),
                                HashMap.class);

                        // return in filename
                        return data.get("filename").toString();

                    } finally {
                        if (fileGet != null) {
                            try {
                                fileGet.releaseConnection();
                            } catch (Throwable t) {
                                /* do nothing */
                            }
                        }
                    }
                }
            };

            // Only the URL is stored in the properties map; the file name is fetched on demand
            // through getFileName.
            handler.put(ResourceProperties.URL, url);

            return handler;

        } catch (Throwable t) {
            // Any failure while building the URL or the handler, such as a malformed URL or a
            // wrong locator type, is wrapped with the locator's text.
            throw new ResourceConsumerServiceException("can not get resource's properties: " + aResource, t);
        }
    }

    public void setHost(String aHost) {
        this.host = aHost;
    }

    public void setPort(int aPort) {
        this.port = aPort;
    }

    public void setProtocol(String aProtocol) {
        this.protocol = aProtocol;
    }

    /**
     * systemID is used only in the start and stop log lines.
     */
    public void setSystemID(String aSystemID) {
        this.systemID = aSystemID;
    }

    public void setHttpClient(HttpClient aHttpClient) {
        this.httpClient = aHttpClient;
    }

    @Override
    public void start() {
        log.info("started: id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]");
    }

    @Override
    public void stop() {
        log.info("stopped: id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]");
    }
}
