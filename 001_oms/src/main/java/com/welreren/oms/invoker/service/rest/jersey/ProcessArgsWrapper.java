/*
 * Mutable bean holding the optional arguments of a process request: priority, protract time,
 * worker id, resource names and free-form properties. Scalar fields stay null when not given, so
 * callers choose their own defaults. The collection getters never return null: on first read they
 * create an empty collection and store it.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Arguments of a process request as sent by REST clients.
 */
public class ProcessArgsWrapper implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Integer priority;

    private Long protractTime;

    private Long workerId;
    
    private List<String> resources;

    private Map<String, ?> properties;
    
    public void setWorkerId(Long aWorkerId)
    {
        workerId = aWorkerId;
    }
    
    public Long getWorkerId()
    {
        return workerId;
    }
    
    public void setPriority(Integer aPriority)
    {
        priority = aPriority;
    }
    
    public Integer getPriority()
    {
        return priority;
    }
    
    public void setProtractTime(Long aProtractTime)
    {
        protractTime = aProtractTime;
    }
    
    public Long getProtractTime()
    {
        return protractTime;
    }

    public void setResources(List<String> aResources)
    {
        resources = aResources;
    }
    
    public List<String> getResources()
    {
        // A getter call can modify the object. Even after setResources(null), this returns a new
        // empty list that the object keeps.
        if (resources == null)
            resources = new ArrayList<>();
        return resources;
    }

    public void setProperties(Map<String, ?> aProperties)
    {
        properties = aProperties;
    }
    
    public Map<String, ?> getProperties()
    {
        // Same lazy default as the resources: an empty HashMap is created and kept.
        if (properties == null)
            properties = new HashMap<>();

        return properties;
    }
}
