package com.welreren.oms.invoker.service.info;

import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * System record representation
 */
public class SystemInfo {
    
    @NotNull
    private final String id;
    
    @NotNull
    private final String name;
    
    @NotNull
    private final String node;
    
    /**
     * onHold can change after construction and takes part in equals and hashCode, so changing it
     * while the object is a hash key or set member loses that entry.
     */
    private boolean onHold;
    
    // Number of processes mapped per status
    @NotNull
    private final Map<ProcessStatus, Long> processes;
    
    // Number of scheduled processes mapped per classID
    @NotNull
    private final Map<String, Long> processesScheduled;

    public SystemInfo(@NotNull String aId, @NotNull String aName, @NotNull String aNode, boolean aOnHold) {
        id = aId;
        name = aName;
        node = aNode;
        onHold = aOnHold;
        processes = new HashMap<>();
        processesScheduled = new HashMap<>();
    }

    /**
     * System.ID
     * @return never null
     */
    @NotNull
    public String getID() {
        return id;
    }

    /**
     * System.NAME
     * @return never null
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * System.NODE
     * @return never null
     */
    @NotNull
    public String getNode() {
        return node;
    }

    /**
     * System.ON_HOLD
     * @param aOnHold on-hold flag
     */
    public void setOnHold(boolean aOnHold) {
        onHold = aOnHold;
    }

    /**
     * System.ON_HOLD
     * @return on-hold flag
     */
    public boolean getOnHold() {
        return onHold;
    }

    /**
     * Numbers of system processes per status
     * @param aProcesses never null, may be empty
     */
    public void setProcesses(@NotNull Map<ProcessStatus, Long> aProcesses) {
        // Entries are copied into this object's own map, so later changes to aProcesses are not
        // seen. A null argument throws after clear(), leaving the map empty.
        processes.clear();
        processes.putAll(aProcesses);
    }

    @NotNull
    public Map<ProcessStatus, Long> getProcesses() {
        // This returns the internal map itself; changing it changes this object's equals and
        // hashCode.
        return processes;
    }
    
    /**
     * Numbers of scheduled processes per classID
     * @param aProcessesScheduled never null, may be empty
     */
    public void setProcessesScheduled(@NotNull Map<String, Long> aProcessesScheduled) {
        processesScheduled.clear();
        processesScheduled.putAll(aProcessesScheduled);
    }

    @NotNull
    public Map<String, Long> getProcessesScheduled() {
        return processesScheduled;
    }

    /**
     * All fields, including both count maps, must match for two objects to be equal.
     */
    @Override
    public boolean equals(@Nullable Object aO) {
        if (this == aO) return true;
        if (aO == null || getClass() != aO.getClass()) return false;

        SystemInfo that = (SystemInfo) aO;

        if (onHold != that.onHold) return false;
        if (!id.equals(that.id)) {
			return false;
		}
        if (!name.equals(that.name)) return false;
        if (!node.equals(that.node)) return false;
        if (!processes.equals(that.processes)) return false;
        return processesScheduled.equals(that.processesScheduled);
    }

    @Override
    public int hashCode() {
        // This combines the same fields equals compares, so equal objects hash alike.
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + node.hashCode();
        result = 31 * result + (onHold ? 1 : 0);
        result = 31 * result + processes.hashCode();
        result = 31 * result + processesScheduled.hashCode();
        return result;
    }

}
