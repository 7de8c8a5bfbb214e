/*
 * Resolves spooler locators to files under a configured base directory and reports them as
 * resource properties; delete and getMD5 throw UnsupportedOperationException. The system ID and
 * base directory are set before start, and getResourceProperties joins the base directory, the
 * locator's data home and its file name, rejecting any result that escapes the base directory or
 * does not exist.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerResourceConsumerService implements ResourceConsumerService {

    private Log           log      = LogFactory.getLog("eoms.invoker.spooler-resource-consumer-service");

    /**
     * Root for every lookup; it must be set before start, stop or getResourceProperties, which
     * otherwise fail on a null reference.
     */
    private File          baseDir;

    private String        systemID;

    public void setSystemID(String aSystemID) {
        systemID = aSystemID;
    }

    public void setBaseDir(File aBaseDir) {
        baseDir = aBaseDir;
    }

    public void delete(ResourceLocator aResource) throws ResourceConsumerServiceException {
        throw new UnsupportedOperationException();
    }

    public String getMD5(ResourceLocator aResource) throws ResourceConsumerServiceException {
        throw new UnsupportedOperationException();
    }

    public ResourceProperties getResourceProperties(ResourceLocator aResource) throws ResourceConsumerServiceException {
        if (aResource == null) {
            throw new IllegalArgumentException("resource-locator can not be NULL");
        }
        // Any failure in here is wrapped as ResourceConsumerServiceException, including a
        // ClassCastException when the locator is not a SpoolerResourceLocator.
        try {
            SpoolerResourceLocator resource = (SpoolerResourceLocator) aResource;
            File jobHome = new File(baseDir, resource.getDataHome());
            File resourceFile = new File(jobHome, resource.getFileName());
            // Containment is checked on canonical paths, so a data home such as "../other" that
            // resolves outside the base directory is reported as unknown, just like a missing
            // file.
            if (!isInside(baseDir, resourceFile) || !resourceFile.exists()) {
                throw new ResourceConsumerServiceException("unknown resource: " + aResource);
            }
            ResourceProperties resourceProperties = new ResourceProperties();
            resourceProperties.put("url", resourceFile.toURI().toURL());
            if (resource.getFileName() != null) {
                resourceProperties.put("file-name", resource.getFileName());
            }
            return resourceProperties;
        }
        catch (ResourceConsumerServiceException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new ResourceConsumerServiceException("can not get resource's URL: " + aResource, t);
        }
    }

    /**
     * Appends a separator to the canonical base before the prefix test, so base "/spool" accepts
     * "/spool/a/b" but rejects "/spool2/a"; a base already ending in a separator, such as the
     * root, is used unchanged.
     */
    private static boolean isInside(File aBase, File aFile) throws IOException {
        String base = aBase.getCanonicalPath();
        String path = aFile.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public void start() {
        log.info("started: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "]");
    }

    public void stop() {
        log.info("stopped: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "]");
    }

}
