/*
 * Snapshot of process counts per ProcessStatus and per named group, with min, mid and max averages
 * produced by a nested builder. The builder keeps three LongBuilder maps keyed by status and one
 * ProcessNamedGroup builder per group name. update feeds a snapshot into all of them, and
 * setAverages writes the results back into a snapshot. setAverages reads lastSnapshot, which
 * update sets.
 */
package com.welreren.oms.invoker.service.info.monitoring;

import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProcessesMonitorData {
  public Date updated;

  public Map<ProcessStatus, Long> processes;
  /**
   * These three maps and avgRange stay unset until setAverages assigns them.
   */
  public Map<ProcessStatus, Double> processesAvgMin;
  public Map<ProcessStatus, Double> processesAvgMid;
  public Map<ProcessStatus, Double> processesAvgMax;

  public AverageMonitorDataBuilder.Range avgRange;

  public Map<String, ProcessNamedGroup> processGroups;

  public static ProcessesMonitorDataAverageBuilder getAverageBuilder(Date aDate) {
    return new ProcessesMonitorDataAverageBuilder(aDate);
  }

  private static class ProcessesMonitorDataAverageBuilder extends AverageMonitorDataBuilder<ProcessesMonitorData> {
    private Map<ProcessStatus, LongBuilder> processBuildersAvgMin = new HashMap<ProcessStatus, LongBuilder>();
    private Map<ProcessStatus, LongBuilder> processBuildersAvgMid = new HashMap<ProcessStatus, LongBuilder>();
    private Map<ProcessStatus, LongBuilder> processBuildersAvgMax = new HashMap<ProcessStatus, LongBuilder>();

    private Map<String, AverageMonitorDataBuilder<ProcessNamedGroup>> groupBuilders = new HashMap<String, AverageMonitorDataBuilder<ProcessNamedGroup>>();

    public ProcessesMonitorDataAverageBuilder(Date aDate) {
      super(aDate);
    }

    @Override
    public boolean update(ProcessesMonitorData aData, Date aSamplingDate) {
      // The status windows are checked against the snapshot's own updated date, while the group
      // builders below receive aSamplingDate.
      if (checkMinAvg(aData.updated)) {
        updateProcesses(processBuildersAvgMin, aData);
      }
      if (checkMidAvg(aData.updated)) {
        updateProcesses(processBuildersAvgMid, aData);
      }
      if (checkMaxAvg(aData.updated)) {
        updateProcesses(processBuildersAvgMax, aData);
      }

      for (Map.Entry<String, ProcessNamedGroup> entry : aData.processGroups.entrySet()) {
        String processName = entry.getKey();

        AverageMonitorDataBuilder<ProcessNamedGroup> builder = groupBuilders.get(processName);
        if (builder == null) {
          // New group builders start from this builder's start date, so a group first seen late
          // still shares the parent's start.
          builder = ProcessNamedGroup.getAverageBuilder(getStartDate());
          groupBuilders.put(processName, builder);
        }

        // Every group in the snapshot is fed on every call, and the per-group builder decides
        // which windows the sample enters.
        builder.update(entry.getValue(), aSamplingDate);
      }

      lastSnapshot = aData;
      return true;
    }

    @Override
    public void setAverages(ProcessesMonitorData aData) {
      aData.processesAvgMin = new HashMap<ProcessStatus, Double>();
      setAverages(processBuildersAvgMin, aData.processesAvgMin);

      aData.processesAvgMid = new HashMap<ProcessStatus, Double>();
      setAverages(processBuildersAvgMid, aData.processesAvgMid);

      aData.processesAvgMax = new HashMap<ProcessStatus, Double>();
      setAverages(processBuildersAvgMax, aData.processesAvgMax);
      aData.avgRange = getRange();

      // Remove old groups.
      Map<String, AverageMonitorDataBuilder<ProcessNamedGroup>> groupBuildersCpy = new HashMap<String, AverageMonitorDataBuilder<ProcessNamedGroup>>();
      // The builders are rebuilt to hold only the keys of the given snapshot's groups. Builders
      // for groups missing from it are dropped, and such a group starts with a fresh builder in
      // update if it returns.
      for (String key : aData.processGroups.keySet()) {
        groupBuildersCpy.put(key, groupBuilders.get(key));
      }
      groupBuilders = groupBuildersCpy;

      for (Map.Entry<String, AverageMonitorDataBuilder<ProcessNamedGroup>> entry : groupBuilders.entrySet()) {
        entry.getValue().setAverages(aData.processGroups.get(entry.getKey()));
      }
    }

    private void updateProcesses(Map<ProcessStatus, LongBuilder> aBuilders, ProcessesMonitorData aData) {
      for (Map.Entry<ProcessStatus, Long> entry : aData.processes.entrySet()) {
        ProcessStatus status = entry.getKey();
        long processCount = entry.getValue();

        // A status first seen in a later snapshot gets a fresh accumulator that holds only the
        // samples from then on.
        if (!aBuilders.containsKey(status)) {
          aBuilders.put(status, new LongBuilder());
        }

        aBuilders.get(status).update(processCount);
      }
    }

    private void setAverages(Map<ProcessStatus, LongBuilder> aBuilders, Map<ProcessStatus, Double> aData) {
      // Keys come from lastSnapshot, so statuses seen only in earlier samples are left out, and a
      // status with no builder in this window gets 0.0.
      for (Map.Entry<ProcessStatus, Long> entry : lastSnapshot.processes.entrySet()) {
        ProcessStatus status = entry.getKey();
        LongBuilder avgBuilder = aBuilders.get(status);
        aData.put(status, (avgBuilder == null ? 0.0 : avgBuilder.getAverageWithDefault(0.0)));
      }
    }
  }

}
