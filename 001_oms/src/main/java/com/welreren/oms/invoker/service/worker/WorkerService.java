package com.welreren.oms.invoker.service.worker;

public interface WorkerService 
{
  enum Command { STOP, STOP_NOW, RESUME, SHUTDOWN, SHUTDOWN_NOW };
  
  WorkResponse getWork(WorkRequest aRequest) throws WorkerServiceException;

  UpdateResponse updateStatus(UpdateRequest aRequest) throws WorkerServiceException;

  void holdProcessing(boolean aHoldingTimer) throws WorkerServiceException;
  
  void holdProcessing(boolean aHoldingTimer, String aReason) throws WorkerServiceException;

  void resumeProcessing() throws WorkerServiceException;
  
  /**
   * Unlike the other methods, this one declares plain Exception, so callers must handle the
   * broader type.
   */
  WorkerDescriptor controlWorker(long aWorkerID, Command aCommand) throws Exception;
}
