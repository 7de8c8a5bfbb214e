/*
 * Worker-facing remote calls: fetch new work and report process status updates.
 */
package com.welreren.oms.invoker.service.worker;

public interface WorkerServiceRemote {
  public WorkResponse getWork(WorkRequest aRequest) throws WorkerServiceException;
  public UpdateResponse updateStatus(UpdateRequest aRequest) throws WorkerServiceException;
}
