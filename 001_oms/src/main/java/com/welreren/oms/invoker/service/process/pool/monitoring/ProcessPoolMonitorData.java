/*
 * Holds a snapshot of a pool's size and free cells, plus a builder that averages the free count
 * over sampling windows. update feeds each sample into three averages and recursively into one
 * builder per node key. setAverages then writes the averages into a target snapshot. update must
 * run at least once first, because the stored last snapshot supplies the defaults.
 */
package com.welreren.oms.invoker.service.process.pool.monitoring;

import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProcessPoolMonitorData {
	public Date updated;
	public int size;
	public int freeCells;
	/**
	 * -1 means no average has been set; setAverages overwrites all three.
	 */
	public double avgMinFree = -1;
	public double avgMidFree = -1;
	public double avgMaxFree = -1;
	public AverageMonitorDataBuilder.Range avgRange;
	public String type;
	public String filter;
	/**
	 * Per-node snapshots by key; null when there are none.
	 */
	public HashMap<Integer, ProcessPoolMonitorData> nodes;

	public ProcessPoolMonitorData() {
	}

	public static ProcessPoolAverageBuilder getAverageBuilder(Date aDate) {
		return new ProcessPoolAverageBuilder(aDate);
	}

	private static class ProcessPoolAverageBuilder extends AverageMonitorDataBuilder<ProcessPoolMonitorData> {

		public ProcessPoolAverageBuilder(Date aDate) {
			super(aDate);
		}

		protected final AverageMonitorDataBuilder.LongBuilder avgMinFreeBuilder = new AverageMonitorDataBuilder.LongBuilder();
		protected final AverageMonitorDataBuilder.LongBuilder avgMidFreeBuilder = new AverageMonitorDataBuilder.LongBuilder();
		protected final AverageMonitorDataBuilder.LongBuilder avgMaxFreeBuilder = new AverageMonitorDataBuilder.LongBuilder();

		private final HashMap<Integer, ProcessPoolAverageBuilder> nodeBuilders = new HashMap<Integer, ProcessPoolAverageBuilder>();

		@Override
		public boolean update(ProcessPoolMonitorData aData, Date aSamplingDate) {
			long freeCells = aData.freeCells;
			// Each average takes the sample only when the base class accepts the sampling date for
			// that window.
			if (checkMinAvg(aSamplingDate)) {
				avgMinFreeBuilder.update(Long.valueOf(freeCells));
			}
			if (checkMidAvg(aSamplingDate)) {
				avgMidFreeBuilder.update(Long.valueOf(freeCells));
			}
			if (checkMaxAvg(aSamplingDate)) {
				avgMaxFreeBuilder.update(Long.valueOf(freeCells));
			}
			lastSnapshot = aData;

			if (aData.nodes != null) {
				for (Map.Entry<Integer, ProcessPoolMonitorData> entry: aData.nodes.entrySet()) {
					Integer key = entry.getKey();

					if (!nodeBuilders.containsKey(key)) {
						// A new node builder gets this builder's start date rather than the
						// sampling date.
						nodeBuilders.put(key, ProcessPoolMonitorData.getAverageBuilder(getStartDate()));
					}
					nodeBuilders.get(key).update(entry.getValue(), aSamplingDate);
				}
			}
			return true;
		}
		@Override
		public void setAverages(ProcessPoolMonitorData aData) {
			// The last snapshot's free count is passed as the default for each average.
			double defaultFree = lastSnapshot.freeCells;
			aData.avgMinFree = avgMinFreeBuilder.getAverageWithDefault(defaultFree);
			aData.avgMidFree = avgMidFreeBuilder.getAverageWithDefault(defaultFree);
			aData.avgMaxFree = avgMaxFreeBuilder.getAverageWithDefault(defaultFree);
			aData.avgRange = getRange();

			if ((nodeBuilders.size() > 0) && (aData.nodes == null)) {
				aData.nodes = new HashMap<Integer, ProcessPoolMonitorData>();
			}
			for (Map.Entry<Integer, ProcessPoolAverageBuilder> entry: nodeBuilders.entrySet()) {
				Integer key = entry.getKey();
				ProcessPoolAverageBuilder nodeBuilder = entry.getValue();

				// A node seen earlier but missing from aData is filled from its last snapshot.
				// That snapshot is changed in place to report every cell free; for example, size
				// 10 gives freeCells 10.
				if (!aData.nodes.containsKey(key)) {
					ProcessPoolMonitorData lastData = nodeBuilder.lastSnapshot;
					lastData.freeCells = lastData.size;
					aData.nodes.put(key, nodeBuilder.lastSnapshot);
				}
				nodeBuilder.setAverages(aData.nodes.get(key));
			}
		}
	}
}
