/*
 * Serializable record of one production-bundle fetch: the contract, schema name and version,
 * bundle ID, local bundle home, and a result code with a message. A new instance starts with code
 * FETCHED and no message, and getMessage never returns null.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import java.io.File;
import java.io.Serializable;

public class FetchedProductionBundle implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Possible values of resultCode. A new object reports FETCHED until setResultCode is called.
	 */
	public static int FETCHED = 0;
	public static int CACHE_HIT = 4;
	public static int ERROR = 8;
	
	
	private String docxworldContract;
	private String schemaName;
	private String schemaVersion;
	private String productionBundleID;
	
	private File productionBundleHome;
	
	private int resultCode = FETCHED;
	private String message;
	
	
	public String getMessage() {
		// A null message is replaced with an empty string and stored, so callers can concatenate
		// the result without checking for null.
		if (message==null) message="";
		return message;
	}
	public void setMessage(String aMessage) {
		this.message = aMessage;
	}
	public String getDocxworldContract() {
		return docxworldContract;
	}
	public void setDocxworldContract(String aDocxworldContract) {
		docxworldContract = aDocxworldContract;
	}
	public String getProductionBundleID() {
		return productionBundleID;
	}
	public void setProductionBundleID(String aProductionBundleID) {
		productionBundleID = aProductionBundleID;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String aSchemaName) {
		schemaName = aSchemaName;
	}
	public String getSchemaVersion() {
		return schemaVersion;
	}
	public void setSchemaVersion(String aSchemaVersion) {
		schemaVersion = aSchemaVersion;
	}
	public File getProductionBundleHome() {
		return productionBundleHome;
	}
	public void setProductionBundleHome(File aProductionBundleHome) {
		productionBundleHome = aProductionBundleHome;
	}
	/**
	 * resultCode is a primitive int. The boxed setter unboxes its argument, so passing null throws
	 * a NullPointerException.
	 */
	public Integer getResultCode() {
		return resultCode;
	}
	public void setResultCode(Integer aResultCode) {
		resultCode = aResultCode;
	}
	
	
	
}
