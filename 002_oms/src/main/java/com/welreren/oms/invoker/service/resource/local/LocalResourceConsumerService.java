/*
 * Maps resource locators to files under a configured base directory so callers can delete a
 * resource or read its properties. Both lookups cast the locator to LocalResourceLocator and
 * resolve the file through LocalResourceUtil.getFile with baseDir. A file that does not exist
 * raises ResourceConsumerServiceException, and any other failure is wrapped into that same
 * exception type. setBaseDir must be called before start or stop, because both dereference
 * baseDir.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;
import com.welreren.oms.util.FileUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalResourceConsumerService implements ResourceConsumerService {
	private Log log = LogFactory.getLog("eoms.invoker.local-resource-consumer-service");

	private File baseDir;
	private String systemID;

	/**
	 * sets the base-dir
	 * @param aBaseDir -- base-dir
	 */
	public void setBaseDir(File aBaseDir) {
		baseDir = aBaseDir;
	}

	public void setSystemID(String aSystemID) {
		systemID = aSystemID;
	}

	/**
	 * A null locator fails with IllegalArgumentException before the try block, so it is never
	 * wrapped. The service's own exceptions pass through the first catch unchanged. Anything else,
	 * such as the ClassCastException from a locator of another type, is wrapped with its cause.
	 */
	public void delete(ResourceLocator aResource) throws ResourceConsumerServiceException {
		if(aResource == null){
			throw new IllegalArgumentException("resource-locator can not be NULL");
		}
		try {
			LocalResourceLocator resource = (LocalResourceLocator)aResource;
			File resourceFile = LocalResourceUtil.getFile(baseDir,resource);
			if(!resourceFile.exists()){
				throw new ResourceConsumerServiceException("unknown resource: " + resource);
			}
			if(!FileUtils.delete(resourceFile)){
				throw new ResourceConsumerServiceException("can not delete resource: " + resource + "  data-path: " + resourceFile.getAbsolutePath());
			}
		}
		catch (ResourceConsumerServiceException e) {
			throw e;
		}
		catch (Throwable t){
			throw new ResourceConsumerServiceException("can not delete resource: " + aResource,t);
		}
	}

	/**
	 * The result holds "url", the file's file: URL, and holds "file-name" only when the locator
	 * carries one. A missing file gives "unknown resource" rather than a URL that points at
	 * nothing.
	 */
	public ResourceProperties getResourceProperties(ResourceLocator aResource) throws ResourceConsumerServiceException {
		if(aResource == null){
			throw new IllegalArgumentException("resource-locator can not be NULL");
		}
		try {
			LocalResourceLocator resource = (LocalResourceLocator)aResource;
			File resourceFile = LocalResourceUtil.getFile(baseDir,resource);
			if(!resourceFile.exists()){
				throw new ResourceConsumerServiceException("unknown resource: " + resource);
			}
			ResourceProperties resourceProperties = new ResourceProperties();
			resourceProperties.put("url",resourceFile.toURI().toURL());
			if(resource.getFileName() != null){
				resourceProperties.put("file-name",resource.getFileName());
			}
			return resourceProperties;
		}
		catch (ResourceConsumerServiceException e) {
			throw e;
		}
		catch (Throwable t){
			throw new ResourceConsumerServiceException("can not get resource's URL: " + aResource,t);
		}
	}

	public String getMD5(ResourceLocator aResource) throws ResourceConsumerServiceException {
		throw new UnsupportedOperationException();
	}

	/**
	 * start and stop only log, and each throws NullPointerException if baseDir was never set.
	 */
	public void start() {
		log.info("started: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "]");
	}

	public void stop() {
		log.info("stopped: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "]");
	}
}
