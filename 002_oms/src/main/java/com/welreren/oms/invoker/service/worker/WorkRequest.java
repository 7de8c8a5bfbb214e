/*
 * Poll request a worker sends to get work: its capabilities, its worker ID and a lazily created
 * property map. The consumer ID is kept inside that map under "consumer.id".
 */
package com.welreren.oms.invoker.service.worker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WorkRequest {
    private Set<WorkerCapability> capabilities;
    private Long workerID;
    private Map properties;
    private static final String CONSUMER_ID_KEY = "consumer.id";

    public Set<WorkerCapability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Set<WorkerCapability> aCapabilities) {
        capabilities = aCapabilities;
    }

    /**
     * Creates the map on first access, so this getter never returns null, even after
     * setProperties(null).
     */
    public Map getProperties() {
        if (properties == null) {
            properties = new java.util.HashMap();
        }

        return properties;
    }

    public void setProperties(Map aProperties) {
        properties = aProperties;
    }

    public void setWorkerID(Long aWorkerID) {
        workerID = aWorkerID;
    }

    public Long getWorkerID() {
        return workerID;
    }

    public void setConsumerID(Long aConsumerID) {
        getProperties().put(CONSUMER_ID_KEY, aConsumerID);
    }

    /**
     * The consumer id under "consumer.id" (a number, or its text after a trip through XML); the
     * worker id when none is set.
     */
    public Long getConsumerID() {
        Object value = getProperties().get(CONSUMER_ID_KEY);
        if (value == null) {
            // Falls back to the worker ID, which itself may still be null.
            return workerID;
        }
        // A value of "42 " becomes 42 after trimming, and text that is not a number throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
