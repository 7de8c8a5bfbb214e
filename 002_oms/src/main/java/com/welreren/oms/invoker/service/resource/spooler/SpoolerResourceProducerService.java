/*
 * Hands out a new SpoolerResourceProducer per request, each sharing this service's base and temp
 * directories and taking its data home from the request hints. It also describes itself as a
 * "spooler" service under its system ID and logs both directories on start and stop, so both must
 * be set before those calls.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerResourceProducerService implements ResourceProducerService {

    private Log    log      = LogFactory.getLog("eoms.invoker.spooler-resource-producer-service");

    private String systemID;

    private File   baseDir;

    /**
     * Where producers create their temporary copies before commit moves them under the base
     * directory.
     */
    private File   tempDir;

    public void setBaseDir(File aBaseDir) {
        baseDir = aBaseDir;
    }

    public void setTempDir(File aTempDir) {
        tempDir = aTempDir;
    }

    public void setSystemID(String aSystemID) {
        systemID = aSystemID;
    }

    public ResourceProducer createProducer(ResourceProducerHints aHints) {
        // The hint is required and must be non-empty; otherwise IllegalArgumentException is thrown
        // before any producer exists.
        String dataHome = aHints.getProperties().getProperty("oms.resource.spooler.data-home");
        if (dataHome == null || dataHome.length() == 0) throw new IllegalArgumentException("data-home is not defined");
        SpoolerResourceProducer producer = new SpoolerResourceProducer();
        producer.setBaseDir(baseDir);
        producer.setTempDir(tempDir);
        producer.setDataHome(dataHome);
        return producer;
    }

    public ResourceProducerServiceDescriptor createProducerServiceDescriptor() {
        Map<String, String> props = new HashMap<String, String>();
        // Uses getPath, the paths as configured, whereas the log lines print absolute paths.
        props.put("baseDir", baseDir.getPath());
        props.put("tempDir", tempDir.getPath());
        return new ResourceProducerServiceDescriptor(systemID, "spooler", props);
    }

    public void start() {
        log.info("started: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "] temp-dir[" + tempDir.getAbsolutePath() + "]");
    }

    public void stop() {
        log.info("stopped: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "] temp-dir[" + tempDir.getAbsolutePath() + "]");
    }

}
