/*
 * Mutable record of one process: its ID, its creation, start, expiry and termination times, its
 * priority, the resources it uses, free-form properties, its status and the ID of the worker it is
 * assigned to. Identity rests on the ID alone: equals and hashCode use only id, so two records
 * with the same ID are interchangeable as keys in hash-based collections, even when every other
 * field differs. Changing the ID of a record already stored in such a collection breaks later
 * lookups of it.
 */
package com.welreren.oms.invoker.service.process;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class Process
{
    private Long id;
    private Date created;
    private Date started;
    private Date expires;
    private Date terminated;
    private Integer priority;

    /**
     * Each entry pairs a resource ID with the ID of the lock held on it, or null for no lock.
     */
    private List<ProcessResource> resources;
    /**
     * Raw map, created by getProperties on first access.
     */
    private Map properties;
    private ProcessStatus status;

    private Long worker;

    public Long getWorker()
    {
        return worker;
    }

    public void setWorker(Long aWorker)
    {
        worker = aWorker;
    }

    public ProcessStatus getStatus()
    {
        return status;
    }

    public void setStatus(ProcessStatus aStatus)
    {
        status = aStatus;
    }

    public Long getID()
    {
        return id;
    }

    public void setID(Long aID)
    {
        id = aID;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(Date aCreated)
    {
        created = aCreated;
    }

    public Date getStarted()
    {
        return started;
    }

    public void setStarted(Date aStarted)
    {
        started = aStarted;
    }

    public Date getExpires()
    {
        return expires;
    }

    public void setExpires(Date aExpires)
    {
        expires = aExpires;
    }

    public List<ProcessResource> getResources()
    {
        return resources;
    }

    public void setResources(List<ProcessResource> aResources)
    {
        resources = aResources;
    }

    public Date getTerminated()
    {
        return terminated;
    }

    public void setTerminated(Date aTerminated)
    {
        terminated = aTerminated;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public void setPriority(Integer aPriority)
    {
        priority = aPriority;
    }

    public Map getProperties()
    {
        // Created lazily, so getProperties never returns null, even after setProperties(null). The
        // new map is kept, so callers can add entries to the returned map directly.
        if (properties == null)
        {
            properties = new HashMap();
        }
        return properties;
    }

    public void setProperties(Map aProperties)
    {
        properties = aProperties;
    }

    @Override
    public boolean equals(Object aOther)
    {
        if (!(aOther instanceof Process))
        {
            return false;
        }
        Process process = (Process) aOther;
        // Compares IDs only (two processes without an ID are equal); all dates, status, worker
        // and resources are ignored.
        return this.id == null ? process.id == null : this.id.equals(process.id);
    }

    @Override
    public int hashCode()
    {
        // Only the ID feeds the hash, matching equals. With seed 13 and multiplier 47, a null ID
        // hashes to 13 × 47 = 611.
        return new HashCodeBuilder(13, 47).
            append(this.id).
            toHashCode();
    }
}
