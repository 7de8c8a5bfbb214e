/*
 * Holds the connection settings of one remote eoms server, passes them to each new producer, and
 * describes itself for distributed use. Each createProducer call returns a fresh
 * EOMSResourceProducer that shares this service's HttpClient but keeps its own transaction state.
 * The hints argument is ignored, and start and stop only log.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSResourceProducerService implements ResourceProducerService {
    private final Log    log = LogFactory.getLog("eoms.invoker.eoms-resource-producer-service");

    private String protocol = "http";
    private String host;
    private int    port;
    private String systemID;

    private HttpClient httpClient;

    @Override
    public ResourceProducer createProducer(ResourceProducerHints aHints) {
        // A producer allows a single upload and holds that upload's state, so a new one is built
        // for every call.
        EOMSResourceProducer producer = new EOMSResourceProducer();
        producer.setHost(host);
        producer.setPort(port);
        producer.setProtocol(protocol);
        producer.setSystemID(systemID);
        producer.setHttpClient(httpClient);

        return producer;
    }

    @Override
    public ResourceProducerServiceDescriptor createProducerServiceDescriptor() {
        // The descriptor carries protocol, host and port as strings (port 8080 becomes "8080")
        // under the system ID with type "eoms"; the HttpClient is not included.
        Map<String, String> props = new HashMap<String, String>();
        props.put(ResourceProducerServiceDescriptor.PROTOCOL, protocol);
        props.put(ResourceProducerServiceDescriptor.HOST, host);
        props.put(ResourceProducerServiceDescriptor.PORT, String.valueOf(port));

        return new ResourceProducerServiceDescriptor(systemID, ResourceProducerServiceDescriptor.TYPE_EOMS, props);
    }

    public void setHttpClient(HttpClient aHttpClient) {
        this.httpClient = aHttpClient;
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

    public void setSystemID(String aSystemID) {
        this.systemID = aSystemID;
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
