/*
 * Immutable pair of a process ID and a process group that AbstractWorker sends to the server as
 * the eoms.process and eoms.process.group properties. It keeps Object's equals and hashCode, so
 * two equal-looking instances are distinct.
 */
package com.welreren.oms.invoker.service.worker.process;

import org.jetbrains.annotations.NotNull;

public class OMSWorkerCapability {

    private final String processID;
    private final String processGroup;

    public OMSWorkerCapability(
        @NotNull String aProcessID
      , @NotNull String aProcessGroup
    ) {
        processID    = aProcessID;
        processGroup = aProcessGroup;
    }

    public String getProcessID() {
        return processID;
    }

    public String getProcessGroup() {
        return processGroup;
    }

}
