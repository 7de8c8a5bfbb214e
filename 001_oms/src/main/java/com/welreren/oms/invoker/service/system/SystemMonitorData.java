/*
 * Carries one monitoring snapshot: server-wide fields, the sub-data of pool, workers and
 * processes, and the database averages. The averages come from a builder whose start date is the
 * moment getAverageBuilder is called. Each sample goes through update, which files the database
 * time into the windows it falls in and hands the sub-data to sub-builders that share that start
 * date. setAverages then writes the results into a target sample, so every sample must be fed in
 * before it is called.
 */
package com.welreren.oms.invoker.service.system;

import com.welreren.oms.invoker.service.info.monitoring.ProcessesMonitorData;
import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.welreren.oms.invoker.service.info.monitoring.WorkersMonitorData;
import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;

import java.util.Date;

/**
 * One sample of the system monitor, with the averages over the earlier samples.
 */
public class SystemMonitorData {
  /**
   * Set when the object is constructed, not when it is filled.
   */
  public Date created = new Date();
  public String eomsVersion;

  public ProcessPoolMonitorData processPoolData;
  public SystemInfoMonitorData systemInfo;
  public WorkersMonitorData workersData;
  public ProcessesMonitorData processesData;

  /** Nanoseconds of one database call as text, or "timeout". */
  public String databaseResponseTime;

  public long heapCurrent;
  public long heapMax;
  public long heapFree;

  /** Lengths of the averaging windows in ms. */
  public double avgMinInterval;
  public double avgMidInterval;
  public double avgMaxInterval;

  public double avgMinDatabaseResponseTime;
  public double avgMidDatabaseResponseTime;
  public double avgMaxDatabaseResponseTime;

  public AverageMonitorDataBuilder.Range avgRange;

  /**
   * Parsing throws NumberFormatException on the text "timeout", which is why update tests for
   * "timeout" before calling this.
   */
  public double getDatabaseResponseTime() {
    return Double.parseDouble(databaseResponseTime);
  }

  public static AverageTimedBuilder<SystemMonitorData> getAverageBuilder() {
    return new SystemMonitorDataAverageBuilder(new Date());
  }

  private static class SystemMonitorDataAverageBuilder extends AverageMonitorDataBuilder<SystemMonitorData> {
    private final DoubleBuilder databaseBuilderAvgMin = new DoubleBuilder();
    private final DoubleBuilder databaseBuilderAvgMid = new DoubleBuilder();
    private final DoubleBuilder databaseBuilderAvgMax = new DoubleBuilder();

    private final AverageMonitorDataBuilder<ProcessPoolMonitorData> poolBuilder;
    private final AverageMonitorDataBuilder<WorkersMonitorData> workersBuilder;
    private final AverageMonitorDataBuilder<ProcessesMonitorData> processesBuilder;

    public SystemMonitorDataAverageBuilder(Date aDate) {
      super(aDate);
      poolBuilder = ProcessPoolMonitorData.getAverageBuilder(aDate);
      workersBuilder = WorkersMonitorData.getAverageBuilder(aDate);
      processesBuilder = ProcessesMonitorData.getAverageBuilder(aDate);
    }

    @Override
    public boolean update(SystemMonitorData aData, Date aSamplingDate) {
      // Each check also pushes the builder's oldest date back. A sample taken 30 minutes before
      // the start date gives min false (1,800,000 ms > 300,000) and mid and max true.
      boolean min = checkMinAvg(aSamplingDate);
      boolean mid = checkMidAvg(aSamplingDate);
      boolean max = checkMaxAvg(aSamplingDate);

      // A timed-out database call has no figure to average.
      if (!"timeout".equals(aData.databaseResponseTime)) {
        double time = aData.getDatabaseResponseTime();
        if (min) databaseBuilderAvgMin.update(time);
        if (mid) databaseBuilderAvgMid.update(time);
        if (max) databaseBuilderAvgMax.update(time);
      }

      // Sub-data is passed on for every sample, including one whose database call timed out.
      poolBuilder.update(aData.processPoolData, aSamplingDate);
      workersBuilder.update(aData.workersData, aSamplingDate);
      processesBuilder.update(aData.processesData, aSamplingDate);

      lastSnapshot = aData;
      return true;
    }

    @Override
    public void setAverages(SystemMonitorData aData) {
      // The window lengths are copied into the sample so that the averages can be read with them.
      // A window that got no samples reports 0.0 rather than NaN.
      aData.avgMinInterval = MIN_INTERVAL;
      aData.avgMidInterval = MID_INTERVAL;
      aData.avgMaxInterval = MAX_INTERVAL;

      aData.avgMinDatabaseResponseTime = databaseBuilderAvgMin.getAverageWithDefault(0.0);
      aData.avgMidDatabaseResponseTime = databaseBuilderAvgMid.getAverageWithDefault(0.0);
      aData.avgMaxDatabaseResponseTime = databaseBuilderAvgMax.getAverageWithDefault(0.0);
      // Follows the oldest sample seen: with a sample 2 hours old, the span of 7,200,000 ms
      // exceeds MID_INTERVAL, so the range is MAX.
      aData.avgRange = getRange();

      poolBuilder.setAverages(aData.processPoolData);
      workersBuilder.setAverages(aData.workersData);
      processesBuilder.setAverages(aData.processesData);
    }
  }
}
