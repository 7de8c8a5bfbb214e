/*
 * Registration record of a worker: its ID, name, profile sets, resource fetchers, timestamps and a
 * Properties map. Most runtime figures, such as IP, version, CPU load, RAM, consumer counts, sleep
 * time and status, live in that map as strings. They are read with text defaults and written
 * through two synchronized setters. Each collection getter creates its collection on first access,
 * so none of them returns null. calculateProfiles joins the two profile sets into the process
 * names the worker serves.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class WorkerDescriptor {

    private long id;
    private String name;
    private Set<String> profiles;
    private Set<String> rcmlProfiles;
    private List<ResourceProducerServiceDescriptor> resourceFetchers;
    private Date created;
    private Date updated;
    private Properties properties;

    /**
     * Shows only the ID, for example "id[7]", not the name or the properties.
     */
    public String toString() {
        return "id[" + id + "]";
    }

    public long getID() {
        return id;
    }

    public void setID(long aWorkerID) {
        id = aWorkerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public Set<String> getProfiles() {
        // A set cleared with setProfiles(null) is replaced by a new empty set here.
        if (profiles == null) profiles = new java.util.HashSet<>();

        return profiles;
    }

    public void setProfiles(Set<String> aProfiles) {
        profiles = aProfiles;
    }

    public Set<String> getRCMLProfiles() {
        if (rcmlProfiles == null) rcmlProfiles = new java.util.HashSet<>();

        return rcmlProfiles;
    }

    public void setRCMLProfiles(Set<String> aProfiles) {
        rcmlProfiles = aProfiles;
    }

    public List<ResourceProducerServiceDescriptor> getResourceFetchers() {
        if (resourceFetchers == null) resourceFetchers = new ArrayList<>();

        return resourceFetchers;
    }

    public void setResourceFetchers(List<ResourceProducerServiceDescriptor> aResourceFetchers) {
        resourceFetchers = aResourceFetchers;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date aCreated) {
        created = aCreated;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date aUpdated) {
        updated = aUpdated;
    }

    public Properties getProperties() {
        // Each property-backed getter below goes through this method, so they work even before
        // setProperties is called.
        if (properties == null) properties = new Properties();

        return properties;
    }

    public void setProperties(Properties aProperties) {
        properties = aProperties;
    }

    public String getIP() {
        // Has no default, so it gives null when the worker reported no IP.
        return getProperties().getProperty("worker.ip");
    }

    /**
     * "release.build" as the worker reports it, or null when it reports no release.
     */
    public String getVersion() {
        String release = getProperties().getProperty("worker.release.name");
        // A release of "3.1" with build "42" gives "3.1.42", without a build number it gives
        // "3.1.dev", and without a release it gives null even when a build is set.
        return release == null ? null : release + "." + getProperties().getProperty("worker.build.number", "dev");
    }

    /**
     * The process names the worker serves: the name part of each "name.group" profile, and for a
     * "*" name every process of its RCML profiles.
     */
    public Set<String> calculateProfiles() {
        Set<String> result = new HashSet<>();
        for (String profile : getProfiles()) {
            int dot = profile.indexOf('.');
            // Only the text before the first dot counts: "render.a.b" gives "render", and "render"
            // with no dot is used whole.
            String name = dot < 0 ? profile : profile.substring(0, dot);
            if ("*".equals(name)) {
                // A "*" name takes every RCML profile, so profiles {"*.g", "x.g"} with RCML
                // profiles {"p", "q"} give {"p", "q", "x"}.
                result.addAll(getRCMLProfiles());
            } else {
                result.add(name);
            }
        }
        return result;
    }

    public String getCPULoad() {
        // Gives the text "0.0" when the worker has reported no load, so callers always get a
        // parseable number.
        return getProperties().getProperty("cpu.load", "0.0");
    }

    public String getFreeRAM() {
        return getProperties().getProperty("ram.free", "0");
    }

    public String getTotalRAM() {
        return getProperties().getProperty("ram.total", "0");
    }

    public String getActiveConsumers() {
        return getProperties().getProperty("worker.consumer.active", "0");
    }

    /**
     * Stores the count as text, so getActiveConsumers gives "3" after setActiveConsumers(3).
     */
    public synchronized void setActiveConsumers(int aValue) {
        getProperties().setProperty("worker.consumer.active", String.valueOf(aValue));
    }

    public String getMaxConsumers() {
        return getProperties().getProperty("worker.consumer.max", "0");
    }

    public String getSleepTime() {
        return getProperties().getProperty("worker.sleeptime", "0");
    }

    public Status getStatus() {
        // Missing status reads as RUNNING, and stored text that names no constant makes
        // Enum.valueOf throw IllegalArgumentException.
        return Status.valueOf(getProperties().getProperty("worker.status", Status.RUNNING.toString()));
    }

    public synchronized void setStatus(Status aStatus) {
        // Stores the constant's name, the same text that getStatus parses back.
        getProperties().setProperty("worker.status", aStatus.toString());
    }

    public enum Status {RUNNING, STOPPING, STOPPED, SHUTTING_DOWN}
}
