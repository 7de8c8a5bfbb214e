package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessContainer;
import com.welreren.oms.invoker.service.process.ProcessSearchFilteringQuery;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

/**
 * Each method returns a stream of process data that gets new values when process events arrive.
 */
public interface ProcessReactiveService {

	/**
	 * 
	 * Gets alive process by process id and binds to it listener
	 * @param aProcessID
	 * 
	 * @return flowable with container contains ProcessContainer
	 */
	Flowable<ProcessContainer> getProcessFlowable(long aProcessID);

	/**
	 * Gets processes by given status and binds to the process caches listener 
	 *  
	 * @param aStatus process status to be listen
	 * @param aLimit maximum number of elements response should contain
	 * 
	 * @return flowable with Processes and status counts map when process status changed
	 */
	Flowable<ProcessesByStatus> getProcessListFlowable(ProcessStatus aStatus, int aLimit);

	/**
	 * Gets processes by given status and binds them to the caches listener with default limit
	 *  
	 * @param aStatus process status to be listen
	 * @return flowable with Processes
	 */
	Flowable<ProcessesByStatus> getProcessListFlowable(ProcessStatus aStatus);
	
	
	/**
	 * Like the two-argument form, but with a default limit.
	 */
	Flowable<List<Process>> getProcessListFlowable(ProcessSearchFilteringQuery aQuery);
	
	/**
	 * aLimit caps how many processes each emitted list holds.
	 */
	Flowable<List<Process>> getProcessListFlowable(ProcessSearchFilteringQuery aQuery, int aLimit);

	/**
	 * Pairs one list of processes for a status with the counts of all statuses. The fields hold
	 * the passed references as they are.
	 */
	final class ProcessesByStatus {
		
		public final List<Process> processes;
		public final Map<ProcessStatus, Long> statusCounts;

		/**
		 * Package-private, so only code in this package creates instances.
		 */
		ProcessesByStatus(List<Process> aProcesses, Map<ProcessStatus, Long> aStatusCounts) {
			super();
			processes = aProcesses;
			statusCounts = aStatusCounts;
		}
		
	}
	
}
