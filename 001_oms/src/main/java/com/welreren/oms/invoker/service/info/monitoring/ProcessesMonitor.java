/*
 * Builds a ProcessesMonitorData snapshot of process groups from the current workers and scheduled
 * counts, and remembers group names across calls. Each call first drops names whose last-seen date
 * fails a 24-hour TimeFilter. It then re-adds and re-stamps every profile of every worker and
 * every key of the scheduled map. Finally it builds one ProcessNamedGroup per remembered name.
 * processNames and processUpdated are replaced together so that their keys stay the same.
 */
package com.welreren.oms.invoker.service.info.monitoring;

import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.system.TimeFilter;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessesMonitor {
  /**
   * 86,400,000 ms, which still fits in an int.
   */
  private static final int INTERVAL_24_HOURS = 24 * 60 * 60 * 1000;

  private Set<String> processNames = new HashSet<String>();
  private Map<String, Date> processUpdated = new HashMap<String, Date>();

  public ProcessesMonitorData getMonitorData(Map<ProcessStatus, Long> aProcesses, int aTerminatedInLastInterval, Map<String, Long> aProcessesScheduled, List<WorkerDescriptor> aWorkers) {
    Date updated = new Date();

    // Drop process groups not updated within the interval
    Set<String> trimmedProcessNames = new HashSet<String>();
    Map<String, Date> trimmedProcessUpdated = new HashMap<String, Date>();
    TimeFilter expireFilter = new TimeFilter(INTERVAL_24_HOURS, updated);
    // Every name kept here also keeps its old date, so a group that has vanished from the input
    // lingers until the filter rejects that date.
    for (String processName : processNames) {
      Date date = processUpdated.get(processName);
      if (expireFilter.apply(date)) {
        trimmedProcessNames.add(processName);
        trimmedProcessUpdated.put(processName, date);
      }
    }
    processNames = trimmedProcessNames;
    processUpdated = trimmedProcessUpdated;

    // Count workers per process group and add missing groups.
    Map<String, Long> workersPerGroup = new HashMap<String, Long>();
    for (WorkerDescriptor worker : aWorkers) {
      for (String profile : worker.calculateProfiles()) {
        if (!processNames.contains(profile)) {
          processNames.add(profile);
        }

        processUpdated.put(profile, updated);

        // A worker counts once toward each of its profiles: worker A with profiles x and y plus
        // worker B with x gives x=2 and y=1.
        workersPerGroup.put(profile, 1 + (workersPerGroup.containsKey(profile) ? workersPerGroup.get(profile) : 0));
      }
    }

    Map<String, Long> scheduledPerGroup = new HashMap<String, Long>();
    for (Map.Entry<String, Long> scheduledInfo : aProcessesScheduled.entrySet()) {
      String processName = scheduledInfo.getKey();

      if (!processNames.contains(processName)) {
        processNames.add(processName);
      }

      processUpdated.put(processName, updated);

      scheduledPerGroup.put(processName, scheduledInfo.getValue());
    }

    // Create ProcessNamedGroup set.
    Map<String, ProcessNamedGroup> groups = new HashMap<String, ProcessNamedGroup>();
    for (String processName : processNames) {
      ProcessNamedGroup info = new ProcessNamedGroup(processName);
      info.updated = updated;
      // Names kept from earlier calls but absent from both inputs now get 0 scheduled and 0
      // workers.
      info.scheduled = scheduledPerGroup.containsKey(processName) ? scheduledPerGroup.get(processName) : 0;
      info.workers = workersPerGroup.containsKey(processName) ? workersPerGroup.get(processName) : 0;
      groups.put(processName, info);
    }

    ProcessesMonitorData monitorData = new ProcessesMonitorData();
    monitorData.updated = updated;
    // The status map is passed through as the same reference, not copied.
    monitorData.processes = aProcesses;
    monitorData.processGroups = groups;
    return monitorData;
  }

}
