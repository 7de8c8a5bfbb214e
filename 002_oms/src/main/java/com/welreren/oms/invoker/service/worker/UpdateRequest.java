/*
 * Batch of ProcessUpdate entries sent together in one status update, plus an untyped property map,
 * with a toString that lists each update.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UpdateRequest {
    private Set<ProcessUpdate> updates;

    private Map properties;

    public Set<ProcessUpdate> getUpdates() {
        return updates;
    }

    public void setUpdates(Set<ProcessUpdate> aUpdates) {
        updates = aUpdates;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map aProperties) {
        properties = aProperties;
    }

    /**
     * Needs updates to be non-null, or iterator() throws a NullPointerException; two entries print
     * as "updates: {pid:1|status:TERMINATED|time:0, pid:2|status:TERMINATED|time:0}" in the set's
     * iteration order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("UpdateRequest@" + hashCode());

        sb.append(" updates: {");

        Iterator<ProcessUpdate> it = updates.iterator();
        while (it.hasNext()) {
            ProcessUpdate update = it.next();

            sb.append("pid:").append(update.getProcessID()).
                append("|status:").append(update.getStatus()).
                append("|time:").append(update.getWaitForNextUpdate());

            // Adds the separator only between entries, so an empty set prints as "updates: {}".
            if (it.hasNext()) sb.append(", ");
        }

        sb.append("}");

        return sb.toString();

    }
}
