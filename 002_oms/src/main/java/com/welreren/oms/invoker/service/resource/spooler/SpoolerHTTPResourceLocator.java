/*
 * Identifies one spooler job data file by info-job id, spool-job id, file name and an optional
 * spooler system name, and converts that identity to and from a text form starting with oms-http:.
 * The job fields are fixed at construction, while the spooler is added afterwards through the
 * chainable spooler method.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

public class SpoolerHTTPResourceLocator
	extends ResourceLocator {
	
	//
	// statics
	//
	public static String PREFIX = "oms-http:";

	//
	// members
	//
	private String spooler;
	private final String infoJob;
	private final String spoolJob;
	private final String fileName;
	
	//
	// ctor
	//
	public SpoolerHTTPResourceLocator(String aInfoJob, String aSpoolJob, String aFileName) {
		infoJob = aInfoJob;
		spoolJob = aSpoolJob;
		fileName = aFileName;
	}
	
	//
	// public
	//
	public SpoolerHTTPResourceLocator spooler(String aSpooler) {
		// Returns this so it can be chained after the constructor, as valueOf does.
		spooler = aSpooler;
		return this;
	}
	
	@Override
	public String getSystem(String aDefault) {
		// A locator without a spooler defers to the caller's default system.
		return spooler != null ? spooler : aDefault;
	}

	public String getInfoJob() {
		return infoJob;
	}
	
	public String getSpoolJob() {
		return spoolJob;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	//
	// base
	//
	@Override
	public String toString() {
		// The spooler segment appears only when set, giving either oms-http:I:J:F or
		// oms-http:S:I:J:F.
		return spooler == null ? PREFIX + infoJob + ":" + spoolJob + ":" + fileName : PREFIX + spooler + ":" + infoJob + ":" + spoolJob + ":" + fileName;
	}
	
	@Override
	public int hashCode() {
		// hashCode and equals use the same four fields, each null-tolerant, so equal locators hash
		// alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((spooler == null) ? 0 : spooler.hashCode());
		result = prime * result
				+ ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result
				+ ((infoJob == null) ? 0 : infoJob.hashCode());
		result = prime * result
				+ ((spoolJob == null) ? 0 : spoolJob.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SpoolerHTTPResourceLocator other = (SpoolerHTTPResourceLocator) obj;
		if (fileName == null) {
			if (other.fileName != null)
				return false;
		} else if (!fileName.equals(other.fileName))
			return false;
		if (infoJob == null) {
			if (other.infoJob != null)
				return false;
		} else if (!infoJob.equals(other.infoJob))
			return false;
		if (spoolJob == null) {
			if (other.spoolJob != null)
				return false;
		} else if (!spoolJob.equals(other.spoolJob))
			return false;
		if (spooler == null) {
			if (other.spooler != null)
				return false;
		} else if (!spooler.equals(other.spooler))
			return false;
		return true;
	}
	
	public static SpoolerHTTPResourceLocator valueOf(String aStringRepresentation) {
		String string = aStringRepresentation.substring(PREFIX.length());
		int idx = string.lastIndexOf(':');

		String fileName = string.substring(idx + 1);
		string = string.substring(0, idx);
		idx = string.lastIndexOf(':');
		
		String spoolJob = string.substring(idx + 1);
		
		int idxA = string.indexOf(':');
		int idxB = string.lastIndexOf(':');
		return idxA == idxB ? new SpoolerHTTPResourceLocator(string.substring(0, idxA), spoolJob, fileName) : 
			new SpoolerHTTPResourceLocator(string.substring(idxA + 1, idxB), spoolJob, fileName).spooler(string.substring(0, idxA));
	}
}
