/*
 * Holds a base dir, temp dir, system service and system id, and gives each caller a new
 * LocalResourceProducer set up with that configuration. A fresh producer is needed per call
 * because each one accepts only a single transfer and commit. The descriptor advertises the type
 * "local" with the directories' paths as configured, while start and stop log absolute paths.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.system.SystemService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalResourceProducerService implements ResourceProducerService {
	private Log log = LogFactory.getLog("eoms.invoker.local-resource-producer-service");

	private SystemService systemService;
	private File baseDir;
	private File tempDir;
	private String systemID;	
	
	/**
	 * aHints is not read. Every producer shares the same systemService, so ids from concurrent
	 * commits all come from one source.
	 */
	public ResourceProducer createProducer(ResourceProducerHints aHints) {
		LocalResourceProducer result = new LocalResourceProducer();
		result.setBaseDir(baseDir);
		result.setTempDir(tempDir);
		result.setSystemService(systemService);
		return result;
	}

	/**
	 * Both directories must be set, or getPath throws NullPointerException. The values are
	 * getPath() results, so relative paths stay relative.
	 */
	public ResourceProducerServiceDescriptor createProducerServiceDescriptor() {
		Map<String, String> props = new HashMap<String, String>();
		props.put("baseDir", baseDir.getPath());
		props.put("tempDir", tempDir.getPath());
		return new ResourceProducerServiceDescriptor(systemID, "local", props);
	}
	
	/**
	 * sets the base-dir
	 * @param aBaseDir -- base-dir
	 */
	public void setBaseDir(File aBaseDir) {
		baseDir = aBaseDir;
	}

	/**
	 * sets the temp-dir
	 * @param aTempDir -- temp-dir
	 */
	public void setTempDir(File aTempDir) {
		tempDir = aTempDir;
	}

	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}

	public void setSystemID(String aSystemID) {
		systemID = aSystemID;
	}

	/**
	 * Logging only. Like stop, it requires baseDir and tempDir to be set.
	 */
	public void start() {
		log.info("started: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "] temp-dir[" + tempDir.getAbsolutePath() + "]");
	}

	public void stop() {
		log.info("stopped: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "] temp-dir[" + tempDir.getAbsolutePath() + "]");
	}
}
