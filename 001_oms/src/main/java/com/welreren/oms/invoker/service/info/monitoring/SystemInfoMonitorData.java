/*
 * Immutable holder for one system-info sample. It carries a hold flag, process counts per status,
 * scheduled counts per name, and per-worker consumer groups for active and recently terminated
 * processes. The constructor stores the given map and set references as they are, so the fields
 * are final but their contents can still change.
 */
package com.welreren.oms.invoker.service.info.monitoring;

import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SystemInfoMonitorData {
  public static class WorkerConsumersGroupData {
    public final Set<Long> consumers;
    public final long workersCount;

    public WorkerConsumersGroupData(@NotNull Set<Long> aConsumers, long aWorkersCount) {
      consumers = aConsumers;
      workersCount = aWorkersCount;
    }
  }

  public final Date updated;
  public final boolean onHold;
  public final Map<ProcessStatus, Long> processes;
  public final Map<String, Long> processesScheduled;
  // worker ID -> consumers group data of that worker
  public final Map<Long, WorkerConsumersGroupData> activeProcesses;
  /**
   * Keyed by worker ID, with the same value type as activeProcesses.
   */
  public final Map<Long, WorkerConsumersGroupData> terminatedInLastInterval;

  public SystemInfoMonitorData(@NotNull Date aUpdated, boolean aOnHold, @NotNull Map<ProcessStatus, Long> aProcesses, @NotNull Map<String, Long> aProcessesScheduled, @NotNull Map<Long, WorkerConsumersGroupData> aActiveProcesses, @NotNull Map<Long, WorkerConsumersGroupData> aTerminatedInLastInterval) {
    updated = aUpdated;
    onHold = aOnHold;
    processes = aProcesses;
    processesScheduled = aProcessesScheduled;
    activeProcesses = aActiveProcesses;
    terminatedInLastInterval = aTerminatedInLastInterval;
  }
}
