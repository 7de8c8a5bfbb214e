package com.welreren.oms.invoker.service.worker;

import java.net.URI;

/**
 * The server's WorkerServiceImpl serves the processing control; the workers' REST client serves
 * getServiceUri. Each keeps the defaults of what the other side serves.
 */
public interface WorkerService 
{
  enum Command { STOP, STOP_NOW, RESUME, SHUTDOWN, SHUTDOWN_NOW };
  
  WorkResponse getWork(WorkRequest aRequest) throws WorkerServiceException;

  UpdateResponse updateStatus(UpdateRequest aRequest) throws WorkerServiceException;

  default void holdProcessing(boolean aTerminateActiveNow) throws WorkerServiceException {
    throw new UnsupportedOperationException();
  }
  
  default void holdProcessing(boolean aTerminateActiveNow, String aReason) throws WorkerServiceException {
    throw new UnsupportedOperationException();
  }

  default void resumeProcessing() throws WorkerServiceException {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Unlike the other methods, this one declares plain Exception, so callers must handle the
   * broader type.
   */
  default WorkerDescriptor controlWorker(long aWorkerID, Command aCommand) throws Exception {
    throw new UnsupportedOperationException();
  }

  default URI getServiceUri() {
    throw new UnsupportedOperationException();
  }
}
