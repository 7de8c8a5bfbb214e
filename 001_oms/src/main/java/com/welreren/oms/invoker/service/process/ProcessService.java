/*
 * Contract for the lifecycle of a prioritised process that holds named resources. A process is
 * scheduled, activated by a worker, kept alive by updates that extend its expiry, and finally
 * terminated; status counts and listener registration sit alongside. ProcessServiceImpl carries
 * out each step as a move between scheduled, active and terminated stores.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.lock.LockServiceException;

import java.util.List;
import java.util.Map;

public interface ProcessService {

	Process schedule(int aPriority, List<String> aResources, Map aProperties) throws ProcessServiceException;

	void activate(Process aProcess, Long aWorkerID) throws ProcessServiceException, LockServiceException;

	void activate(Process aProcess, Long aWorkerID, Long aConsumerID) throws ProcessServiceException, LockServiceException;

	void update(long aID, long aProtractTime, Map aProperties) throws ProcessServiceException, LockServiceException;

	void terminate(long aID, Map aProperties) throws ProcessServiceException;

	/**
	 * Batch form that reports nothing to the caller; in the implementation each failure is only
	 * logged.
	 */
	void terminate(List<Process> aProcesses, String aReason);

	Process get(long aID) throws ProcessServiceException;

	List<Process> getWorkerActiveProcesses(long aWorkerID) throws Exception;

	long getCount(ProcessStatus aStatus);

	void addProcessListener(ProcessListener aListener);

	void removeProcessListener(ProcessListener aListener);

	boolean hasProcessListener(ProcessListener aListener);

	void addProcessServiceListener(ProcessServiceListener aListener);

	void removeProcessServiceListener(ProcessServiceListener aListener);

	void reset(String aReason) throws ProcessServiceException;
}
