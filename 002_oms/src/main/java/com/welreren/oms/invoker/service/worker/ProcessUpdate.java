/*
 * Mutable record of one process status change: a process ID, its new RuntimeProcessStatus, a wait
 * value and an untyped property map. ProcessConsumer fills the first two through the two-argument
 * constructor, and UpdateRequest.toString prints the ID, the status and the wait.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.Map;

public class ProcessUpdate {
    private long processID;
    private long waitForNextUpdate;
    private RuntimeProcessStatus status;
    private Map properties;

    /**
     * Leaves the ID and wait at 0 and the status and properties null until the setters run.
     */
    public ProcessUpdate() {
    }

    /**
     * waitForNextUpdate stays 0 and properties stay null.
     */
    public ProcessUpdate(long aProcessID, RuntimeProcessStatus aStatus) {
        processID = aProcessID;
        status = aStatus;
    }

    public RuntimeProcessStatus getStatus() {
        return status;
    }

    public void setStatus(RuntimeProcessStatus aStatus) {
        status = aStatus;
    }

    public long getProcessID() {
        return processID;
    }

    public void setProcessID(long aProcessID) {
        processID = aProcessID;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map aProperties) {
        properties = aProperties;
    }

    public long getWaitForNextUpdate() {
        return waitForNextUpdate;
    }

    public void setWaitForNextUpdate(long aWaitForNextUpdate) {
        waitForNextUpdate = aWaitForNextUpdate;
    }
}
