/*
 * Describes one worker for monitoring. It holds fixed identity and capacity fields from the
 * worker's descriptor, two live measures (active consumers and processes per minute), and min, mid
 * and max averages of both. WorkersMonitor builds a fresh instance on each call and sets the live
 * fields. A nested builder from getAverageBuilder accumulates those live fields over samples, and
 * setAverages copies the averages and range back.
 */
package com.welreren.oms.invoker.service.info.monitoring;

import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;

import java.util.Date;
import java.util.List;

public class WorkerMonitorData {
  public final long id;
  public final String name;
  public final String ip;
  public final String version;
  public final long maxConsumers;
  public final String serviceType;
  public final String registryType;
  public final List<ResourceProducerServiceDescriptor> resourceFetchers;

  /**
   * WorkersMonitor sets this to the count of distinct consumer IDs across the worker's active and
   * terminated groups.
   */
  public long activeConsumers = 0;
  /**
   * WorkersMonitor sets this from the terminated group's workersCount, or to 0 when the worker has
   * no terminated group.
   */
  public double processesPerMin = 0;

  public double consumersAvgMin;
  public double consumersAvgMid;
  public double consumersAvgMax;
  public double ppmAvgMin;
  public double ppmAvgMid;
  public double ppmAvgMax;

  public AverageMonitorDataBuilder.Range avgRange;

  public Date updated;

  public WorkerMonitorData(long aId, String aName, String aIp, String aVersion, int aMaxConsumers, String aServiceType, String aRegistryType, List<ResourceProducerServiceDescriptor> aResourceFetchers) {
    id = aId;
    name = aName;
    ip = aIp;
    version = aVersion;
    // The int argument widens to long without loss.
    maxConsumers = aMaxConsumers;
    serviceType = aServiceType;
    registryType = aRegistryType;
    resourceFetchers = aResourceFetchers;
  }

  public static WorkerMonitorDataAverageBuilder getAverageBuilder(Date aDate) {
    return new WorkerMonitorDataAverageBuilder(aDate);
  }

  private static class WorkerMonitorDataAverageBuilder extends AverageMonitorDataBuilder<WorkerMonitorData> {
    public WorkerMonitorDataAverageBuilder(Date aDate) {
      super(aDate);
    }

    /**
     * Consumers use LongBuilder and processes per minute use DoubleBuilder, matching the types of
     * the fields they sample.
     */
    private AverageMonitorDataBuilder.LongBuilder consumersBuilderAvgMin = new AverageMonitorDataBuilder.LongBuilder();
    private AverageMonitorDataBuilder.LongBuilder consumersBuilderAvgMid = new AverageMonitorDataBuilder.LongBuilder();
    private AverageMonitorDataBuilder.LongBuilder consumersBuilderAvgMax = new AverageMonitorDataBuilder.LongBuilder();

    private AverageMonitorDataBuilder.DoubleBuilder ppmBuilderAvgMin = new AverageMonitorDataBuilder.DoubleBuilder();
    private AverageMonitorDataBuilder.DoubleBuilder ppmBuilderAvgMid = new AverageMonitorDataBuilder.DoubleBuilder();
    private AverageMonitorDataBuilder.DoubleBuilder ppmBuilderAvgMax = new AverageMonitorDataBuilder.DoubleBuilder();

    @Override
    public boolean update(WorkerMonitorData aData, Date aSamplingDate) {
      // A sample enters a window only when that window's check accepts aSamplingDate, so the three
      // averages can rest on different sets of samples.
      if (checkMinAvg(aSamplingDate)) {
        consumersBuilderAvgMin.update(aData.activeConsumers);
        ppmBuilderAvgMin.update(aData.processesPerMin);
      }

      if (checkMidAvg(aSamplingDate)) {
        consumersBuilderAvgMid.update(aData.activeConsumers);
        ppmBuilderAvgMid.update(aData.processesPerMin);
      }

      if (checkMaxAvg(aSamplingDate)) {
        consumersBuilderAvgMax.update(aData.activeConsumers);
        ppmBuilderAvgMax.update(aData.processesPerMin);
      }

      // Stored as the base class's latest sample; update never returns false.
      lastSnapshot = aData;
      return true;
    }

    @Override
    public void setAverages(WorkerMonitorData aData) {
      aData.consumersAvgMin = consumersBuilderAvgMin.getAverageWithDefault(0.0);
      aData.consumersAvgMid = consumersBuilderAvgMid.getAverageWithDefault(0.0);
      aData.consumersAvgMax = consumersBuilderAvgMax.getAverageWithDefault(0.0);

      aData.ppmAvgMin = ppmBuilderAvgMin.getAverageWithDefault(0.0);
      aData.ppmAvgMid = ppmBuilderAvgMid.getAverageWithDefault(0.0);
      aData.ppmAvgMax = ppmBuilderAvgMax.getAverageWithDefault(0.0);

      // All six averages pass 0.0 as the default to getAverageWithDefault.
      aData.avgRange = getRange();
    }
  }
}
