/*
 * One unit of handed-out work: the process to run and the correlation ID of the capability it
 * answered, which ProcessConsumer prints.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.process.Process;

@SuppressWarnings("ALL")
public class WorkResponseEntry {
    private Process process;
    private int correlationID;

    public int getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(int aCorrelationID) {
        correlationID = aCorrelationID;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process aProcess) {
        this.process = aProcess;
    }
}
