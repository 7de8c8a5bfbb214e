/*
 * Admin front end that passes hold, resume and worker control calls to WorkerService, and reads
 * the hold flag straight from SystemService. Before holding, it builds a termination message from
 * the given reason and the caller's Spring Security principal name. Both services must be injected
 * through the setters before any call.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.system.SystemService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class WorkerServiceRemoteAdminImpl  implements WorkerServiceRemoteAdmin {
  private Log log = LogFactory.getLog("eoms.invoker.remote-admin.worker-service");
  private WorkerService workerService;
  private SystemService systemService;

  public WorkerServiceRemoteAdminImpl() {
    
  }

  public void setWorkerService(WorkerService aWorkerService) {
    this.workerService = aWorkerService;
  }
  
  public void setSystemService(SystemService aSystemService) {
    this.systemService = aSystemService;
  }
  
  public void start() throws Exception {
    log.info("started");
  }

  public void stop() {
    log.info("stopped");
  }

  public void holdProcessing(boolean aTerminateActiveNow) throws WorkerServiceException {
    // The one-argument form always records "remote call" as the reason.
    this.holdProcessing(aTerminateActiveNow, "remote call");
  }

  /**
   * A Spring Security User gives its username, and any other principal its toString. A null
   * principal, or any failure while reading the security context such as a missing authentication,
   * gives "unknown".
   */
  private String getAuthenticatedPrincipalName() {
    try {
      Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();

    
      return principal != null ? (
          principal instanceof User ? ((User)principal).getUsername() : principal.toString()) : "unknown";
    } catch(Throwable t) {
      return "unknown";
    }
  }
  
  /**
   * The message is built even when aTerminateActiveNow is false. It is used only as the termination
   * message for active processes. A null reason is shown as "undefined".
   */
  public void holdProcessing(boolean aTerminateActiveNow, final String aReason) throws WorkerServiceException {
    // Example: reason null with no authentication yields "process killed with hold-on-now
    // reason[undefined] user[unknown]".
    StringBuilder sb = new StringBuilder("process killed with hold-on-now")
       .append(" reason[" + (aReason != null ? aReason : "undefined") + "]")
       .append(" user[" + this.getAuthenticatedPrincipalName() + "]");
    this.workerService.holdProcessing(aTerminateActiveNow, sb.toString());
  }
  
  public void resumeProcessing() throws WorkerServiceException {
    this.workerService.resumeProcessing();
  }

  public boolean isProcessingOnHold() throws WorkerServiceException {
    // Reads the flag straight from SystemService, bypassing WorkerService.
    return this.systemService.isProcessingOnHold();
  }

  public WorkerDescriptor controlWorker(long aWorkerID, WorkerService.Command aCommand)
      throws Exception {
    return this.workerService.controlWorker(aWorkerID, aCommand);
  }

}
