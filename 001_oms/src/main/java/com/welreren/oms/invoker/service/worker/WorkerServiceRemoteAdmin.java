package com.welreren.oms.invoker.service.worker;

import org.springframework.security.access.annotation.Secured;

/**
 * Every operation except isProcessingOnHold requires ROLE_ADMIN. The hold state can be read
 * without that role.
 */
public interface WorkerServiceRemoteAdmin {
  @Secured( { "ROLE_ADMIN" } )
  public void holdProcessing(boolean aTerminateActiveNow) 
    throws WorkerServiceException;
  
  @Secured( { "ROLE_ADMIN" } )
  public void holdProcessing(boolean aTerminateActiveNow, String aMessage) 
    throws WorkerServiceException;
  
  @Secured( { "ROLE_ADMIN" } )
  public void resumeProcessing() 
    throws WorkerServiceException;
  
  public boolean isProcessingOnHold()
    throws WorkerServiceException;
  
  @Secured( { "ROLE_ADMIN" } )
  public WorkerDescriptor controlWorker(long aWorkerID, final WorkerService.Command aCommand) 
    throws Exception;
}
