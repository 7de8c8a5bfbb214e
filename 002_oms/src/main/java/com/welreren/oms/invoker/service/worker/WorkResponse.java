/*
 * Reply to a work poll: the assigned entries, a sleep in milliseconds that ProcessConsumer uses
 * when it has no timeout override, and a shutdown flag that starts as false.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.Set;

public class WorkResponse {
    private Set<WorkResponseEntry> entries;
    private long sleep;
    private boolean shouldShutdown = false;

    public Set<WorkResponseEntry> getEntries() {
        return entries;
    }

    public void setEntries(Set<WorkResponseEntry> aEntries) {
        entries = aEntries;
    }

    public long getSleep() {
        return sleep;
    }

    public void setSleep(long aSleep) {
        sleep = aSleep;
    }

    public boolean getShouldShutdown() {
        return shouldShutdown;
    }

    public void setShouldShutdown(boolean aShouldShutdown) {
        shouldShutdown = aShouldShutdown;
    }
}
