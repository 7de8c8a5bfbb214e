/*
 * Turns the current worker list, plus active and terminated consumer groups, into a
 * WorkersMonitorData snapshot, and remembers workers across calls. Each call drops workers whose
 * last-seen date fails a 10-minute TimeFilter. It then re-adds and re-stamps every worker in
 * aWorkers by ID and builds one WorkerMonitorData per remembered worker. workers and
 * workersUpdated are replaced together so that their keys stay aligned.
 */
package com.welreren.oms.invoker.service.info.monitoring;

import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData.WorkerConsumersGroupData;
import com.welreren.oms.invoker.service.system.TimeFilter;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkersMonitor {
  private static final int INTERVAL_10_MINS = 10 * 60 * 1000;

  private Map<Long, WorkerDescriptor> workers = new HashMap<Long, WorkerDescriptor>();
  private Map<Long, Date> workersUpdated = new HashMap<Long, Date>();

  public WorkersMonitorData getMonitorData(List<WorkerDescriptor> aWorkers, Map<Long, WorkerConsumersGroupData> aActiveProcesses, Map<Long, WorkerConsumersGroupData> aTerminatedInLastMinute) {
    Date updated = new Date();

    // Filter old workers
    Map<Long, WorkerDescriptor> trimmedWorkers = new HashMap<Long, WorkerDescriptor>();
    Map<Long, Date> trimmedWorkersUpdated = new HashMap<Long, Date>();
    TimeFilter expireFilter = new TimeFilter(INTERVAL_10_MINS, updated);
    // Workers that pass the filter keep their old date, so a worker missing from later lists stays
    // in the output until that date expires.
    for (Map.Entry<Long, WorkerDescriptor> worker : workers.entrySet()) {
      long workerId = worker.getKey();
      Date date = workersUpdated.get(workerId);
      if (expireFilter.apply(date)) {
        trimmedWorkers.put(workerId, worker.getValue());
        trimmedWorkersUpdated.put(workerId, date);
      }
    }
    workers = trimmedWorkers;
    workersUpdated = trimmedWorkersUpdated;

    // Add new workers
    for (WorkerDescriptor worker : aWorkers) {
      // A worker reported again replaces its stored descriptor under the same ID.
      workers.put(worker.getID(), worker);
      workersUpdated.put(worker.getID(), updated);
    }

    Map<Long, WorkerMonitorData> workersData = new HashMap<Long, WorkerMonitorData>();

    for (WorkerDescriptor wd : workers.values()) {
      // Integer.parseInt throws NumberFormatException if the max-consumers text is not a decimal
      // integer.
      WorkerMonitorData workerMonitorData = new WorkerMonitorData(
        wd.getID(), wd.getName(), wd.getIP(), wd.getVersion(),
        Integer.parseInt(wd.getMaxConsumers()),
        wd.getProperties().getProperty("eoms.invoker.worker-service", "*unknown*"),
        wd.getProperties().getProperty("eoms.invoker.worker-registry", "*unknown*"),
        wd.getResourceFetchers()
      );

      workerMonitorData.updated = updated;

      WorkerConsumersGroupData terminatedData = aTerminatedInLastMinute.get(workerMonitorData.id);
      workerMonitorData.processesPerMin = terminatedData != null ? terminatedData.workersCount : 0;

      WorkerConsumersGroupData activeProcessesData = aActiveProcesses.get(workerMonitorData.id);
      workerMonitorData.activeConsumers = countConsumers(terminatedData, activeProcessesData);

      workersData.put(workerMonitorData.id, workerMonitorData);
    }

    WorkersMonitorData monitorData = new WorkersMonitorData();
    monitorData.workersData = workersData;
    // Counts only the workers in this call's list, while workersData also holds workers retained
    // from earlier calls within the last 10 minutes.
    monitorData.workersCount = aWorkers.size();

    return monitorData;
  }

  private int countConsumers(WorkerConsumersGroupData aFirst, WorkerConsumersGroupData aSecond) {
    // The first set is copied so that addAll never changes the caller's set. The result is the
    // size of the union: {1,2} and {2,3} give 3.
    Set<Long> consumers = (aFirst == null) ? new HashSet<Long>() : new HashSet<Long>(aFirst.consumers);

    if (aSecond != null) {
      consumers.addAll(aSecond.consumers);
    }

    return consumers.size();
  }

}
