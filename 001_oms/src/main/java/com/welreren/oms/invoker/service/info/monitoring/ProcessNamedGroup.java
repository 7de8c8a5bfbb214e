/*
 * Holds one named process group's current counts of scheduled processes and workers, plus three
 * pairs of averages and a range that a nested builder fills in. A caller gets a builder from
 * getAverageBuilder with a start date and passes each sampled group to update. It then calls
 * setAverages on a group to copy the running averages into it. For each sample, the builder
 * decides through checkMinAvg, checkMidAvg and checkMaxAvg which of the three windows the sample
 * counts toward.
 */
package com.welreren.oms.invoker.service.info.monitoring;

import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;

import java.util.Date;

public class ProcessNamedGroup {
    public final String name;

    /**
     * ProcessesMonitor sets this to the number of workers whose profiles include this group's
     * name, and to 0 when no worker lists it.
     */
    public long workers = 0;
    public long scheduled = 0;

    public double scheduledAvgMin;
    public double scheduledAvgMid;
    public double scheduledAvgMax;

    public double workersAvgMin;
    public double workersAvgMid;
    public double workersAvgMax;

    public AverageMonitorDataBuilder.Range avgRange;

    public Date updated;

    public ProcessNamedGroup(String aName) {
        // A null name is replaced, so this field is never null.
        name = aName == null ? "*NO NAME*" : aName;
    }

    public static ProcessNamedGroupAverageBuilder getAverageBuilder(Date aDate) {
        return new ProcessNamedGroupAverageBuilder(aDate);
    }

    private static class ProcessNamedGroupAverageBuilder extends AverageMonitorDataBuilder<ProcessNamedGroup> {
        public ProcessNamedGroupAverageBuilder(Date aDate) {
            super(aDate);
        }

        private AverageMonitorDataBuilder.LongBuilder scheduledBuilderAvgMin = new AverageMonitorDataBuilder.LongBuilder();
        private AverageMonitorDataBuilder.LongBuilder scheduledBuilderAvgMid = new AverageMonitorDataBuilder.LongBuilder();
        private AverageMonitorDataBuilder.LongBuilder scheduledBuilderAvgMax = new AverageMonitorDataBuilder.LongBuilder();

        private AverageMonitorDataBuilder.LongBuilder workersBuilderAvgMin = new AverageMonitorDataBuilder.LongBuilder();
        private AverageMonitorDataBuilder.LongBuilder workersBuilderAvgMid = new AverageMonitorDataBuilder.LongBuilder();
        private AverageMonitorDataBuilder.LongBuilder workersBuilderAvgMax = new AverageMonitorDataBuilder.LongBuilder();

        @Override
        public boolean update(ProcessNamedGroup aData, Date aSamplingDate) {
            // Each window has its own pair of accumulators, so one sample can count toward none,
            // some or all three averages, depending on the sampling date.
            if (checkMinAvg(aSamplingDate)) {
                scheduledBuilderAvgMin.update(aData.scheduled);
                workersBuilderAvgMin.update(aData.workers);
            }
            if (checkMidAvg(aSamplingDate)) {
                scheduledBuilderAvgMid.update(aData.scheduled);
                workersBuilderAvgMid.update(aData.workers);
            }
            if (checkMaxAvg(aSamplingDate)) {
                scheduledBuilderAvgMax.update(aData.scheduled);
                workersBuilderAvgMax.update(aData.workers);
            }
            // Kept as the latest sample for the base class; update always reports success.
            lastSnapshot = aData;
            return true;
        }

        @Override
        public void setAverages(ProcessNamedGroup aData) {
            // Each field takes getAverageWithDefault with 0.0 given as the default, and avgRange
            // records the range held by the base builder.
            aData.scheduledAvgMin = scheduledBuilderAvgMin.getAverageWithDefault(0.0);
            aData.scheduledAvgMid = scheduledBuilderAvgMid.getAverageWithDefault(0.0);
            aData.scheduledAvgMax = scheduledBuilderAvgMax.getAverageWithDefault(0.0);
            aData.workersAvgMin = workersBuilderAvgMin.getAverageWithDefault(0.0);
            aData.workersAvgMid = workersBuilderAvgMid.getAverageWithDefault(0.0);
            aData.workersAvgMax = workersBuilderAvgMax.getAverageWithDefault(0.0);
            aData.avgRange = getRange();
        }
    }
}
