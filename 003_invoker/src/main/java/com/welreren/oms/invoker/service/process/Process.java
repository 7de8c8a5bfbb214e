/*
 * Holds the state of one process: its id, lifecycle timestamps, priority, assigned worker, status,
 * resources and a free-form property map, all exposed through plain getters and setters. Identity
 * rests on the id alone, so equals and hashCode agree and processes can be used in hash-based
 * collections.
 */
package com.welreren.oms.invoker.service.process;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class Process {
	private Long id;
	private Date created;
	private Date started;
	private Date expires;
	private Date terminated;
	private Integer priority;
	private List<ProcessResource> resources;
	/**
	 * Raw map that stays null until getProperties or setProperties touches it.
	 */
	private Map properties;
	private ProcessStatus status;
	private Long worker;
	
	public Long getWorker() {return worker;}
	public void setWorker(Long aWorker) {worker = aWorker;}
	
	public ProcessStatus getStatus() {return status;}
	public void setStatus(ProcessStatus aStatus) {status = aStatus;}
	
	public Long getID() {return id;}
	public void setID(Long aID) {id = aID;}
	
	public Date getCreated() {return created;}
	public void setCreated(Date aCreated) {created = aCreated;}
	
	public Date getStarted() {return started;}
	public void setStarted(Date aStarted) {started = aStarted;}
	
	public Date getExpires() {return expires;}
	public void setExpires(Date aExpires) {expires = aExpires;}
	
	public List<ProcessResource> getResources() {return resources;}
	public void setResources(List<ProcessResource> aResources) {resources = aResources;}
	
	public Date getTerminated() {return terminated;}
	public void setTerminated(Date aTerminated) {terminated = aTerminated;}
	
	public Integer getPriority() {return priority;}
	public void setPriority(Integer aPriority) {priority = aPriority;}
	
	/**
	 * Creates an empty HashMap on first access, so callers never receive null and can add entries
	 * directly; a map that was set to null is replaced the same way.
	 */
	public Map getProperties() {
		if(properties == null) properties = new HashMap();
		return properties;
	}
	public void setProperties(Map aProperties) {properties = aProperties;}
	
	@Override
	public boolean equals(final Object aOther) {
		if(!(aOther instanceof Process)) return false;
		final Process process = (Process)aOther;
		return id == null ? process.id == null : id.equals(process.id);
	}
	@Override
	public int hashCode() {
		// Hashes only the id, with fixed seeds, to match equals; every process without an id gets
		// the same hash.
		return new HashCodeBuilder(13, 47).append(id).toHashCode();
	}
}
