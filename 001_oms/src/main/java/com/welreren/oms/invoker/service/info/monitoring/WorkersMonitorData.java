/*
 * Snapshot of all monitored workers, with the worker count and its min, mid and max averages. The
 * nested builder averages workersCount over three windows and keeps one WorkerMonitorData builder
 * per worker ID, created the first time that ID appears and fed each sample. setAverages fills in
 * the count averages, the range, and the averages of each worker in lastSnapshot.
 */
package com.welreren.oms.invoker.service.info.monitoring;

import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WorkersMonitorData {
  public Map<Long, WorkerMonitorData> workersData;
  public int workersCount;
  public double avgMinWorkers;
  public double avgMidWorkers;
  public double avgMaxWorkers;
  public AverageMonitorDataBuilder.Range avgRange;

  public static WorkerMonitorDataAverageBuilder getAverageBuilder(Date aDate) {
    return new WorkerMonitorDataAverageBuilder(aDate);
  }

  private static class WorkerMonitorDataAverageBuilder extends AverageMonitorDataBuilder<WorkersMonitorData> {
    public WorkerMonitorDataAverageBuilder(Date aDate) {
      super(aDate);
    }

    protected final AverageMonitorDataBuilder.LongBuilder avgMinWorkersBuilder = new AverageMonitorDataBuilder.LongBuilder();
    protected final AverageMonitorDataBuilder.LongBuilder avgMidWorkersBuilder = new AverageMonitorDataBuilder.LongBuilder();
    protected final AverageMonitorDataBuilder.LongBuilder avgMaxWorkersBuilder = new AverageMonitorDataBuilder.LongBuilder();
    private Map<Long, AverageMonitorDataBuilder<WorkerMonitorData>> workerBuilders = new HashMap<Long, AverageMonitorDataBuilder<WorkerMonitorData>>();

    @Override
    public boolean update(WorkersMonitorData aData, Date aSamplingDate) {
      long count = aData.workersCount;
      if (checkMinAvg(aSamplingDate)) {
        avgMinWorkersBuilder.update(count);
      }

      if (checkMidAvg(aSamplingDate)) {
        avgMidWorkersBuilder.update(count);
      }

      if (checkMaxAvg(aSamplingDate)) {
        avgMaxWorkersBuilder.update(count);
      }

      for (Map.Entry<Long, WorkerMonitorData> entry : aData.workersData.entrySet()) {
        Long workerId = entry.getKey();
        if (!workerBuilders.containsKey(workerId)) {
          // Per-worker builders start from this builder's start date. Once created, a builder
          // stays in the map, even for workers absent from later snapshots.
          workerBuilders.put(workerId, WorkerMonitorData.getAverageBuilder(getStartDate()));
        }
        workerBuilders.get(workerId).update(entry.getValue(), aSamplingDate);
      }

      lastSnapshot = aData;
      return true;
    }

    @Override
    public void setAverages(WorkersMonitorData aData) {
      // Uses the no-argument getAverageWithDefault, while the per-worker averages pass 0.0.
      aData.avgMinWorkers = avgMinWorkersBuilder.getAverageWithDefault();
      aData.avgMidWorkers = avgMidWorkersBuilder.getAverageWithDefault();
      aData.avgMaxWorkers = avgMaxWorkersBuilder.getAverageWithDefault();
      aData.avgRange = getRange();

      // Every worker in lastSnapshot has a builder, because update created one for each of that
      // snapshot's keys before storing it.
      for (Map.Entry<Long, WorkerMonitorData> entry : lastSnapshot.workersData.entrySet()) {
        workerBuilders.get(entry.getKey()).setAverages(entry.getValue());
      }
    }
  }
}
