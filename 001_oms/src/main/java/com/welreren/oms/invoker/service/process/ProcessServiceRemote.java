/*
 * Remote-facing variant of the process contract that takes process IDs instead of Process objects
 * and returns only the new ID from scheduling. The termination overloads let callers leave out the
 * properties map and the reason, which the implementation fills with defaults.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.lock.LockServiceException;

import java.util.List;
import java.util.Map;

public interface ProcessServiceRemote {

	Long scheduleProcess(int aPriority, List<String> aResources, Map aProperties) throws ProcessServiceException;

	void activateProcess(Long aID, Long aWorkerID) throws ProcessServiceException, LockServiceException;

	void activateProcess(Long aID, Long aWorkerID, Long aConsumerID) throws ProcessServiceException, LockServiceException;

	Process getProcess(Long aID) throws ProcessServiceException;

	void updateProcess(Long aID, long aProtractTime, Map aProperties) throws ProcessServiceException, LockServiceException;

	void terminateProcess(Long aID) throws ProcessServiceException;

	void terminateProcess(Long aID, Map aProperties) throws ProcessServiceException;

	void terminateProcess(Long aID, Map aProperties, String aReason) throws ProcessServiceException;

	void reset(String aReason) throws ProcessServiceException;
}
