/*
 * Hands pending processes from a shared pool to polling workers and handles the status reports
 * those workers send back. getWork scans the pool from an offset kept by the iterator chosen in
 * setProcessPoolIterator, lets a matcher pick entries, activates each picked process and returns
 * it. updateStatus either terminates or extends each reported process, and tells the worker to
 * ABORT any whose update fails. A system-wide hold flag and each worker's registry status, set
 * through holdProcessing and controlWorker, decide whether getWork hands out anything. The setters
 * and setProcessPoolIterator must run before start, which registers this object as a registry
 * listener and creates the shutdown set.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.exception.NullArgumentException;
import com.welreren.oms.invoker.service.lock.LockServiceException;
import com.welreren.oms.invoker.service.process.ProcessMatcher;
import com.welreren.oms.invoker.service.process.ProcessMatcherFactory;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessService;
import com.welreren.oms.invoker.service.process.ProcessServiceException;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.ProcessUpdateContextHolder;
import com.welreren.oms.invoker.service.process.pool.PoolEntry;
import com.welreren.oms.invoker.service.process.pool.ProcessPool;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class WorkerServiceImpl implements
         WorkerService,
         WorkerServiceRemote,
         WorkerRegistryListener {

  private static final Log log = LogFactory.getLog("eoms.invoker.worker-service");

  private ProcessPool processPool;
  private ProcessService processService;
  private ProcessMatcherFactory matcherFactory;
  private WorkRequestMonitor workRequestMonitor;
  private SystemService systemService;
  private ProcessSearchService processSearchService;
  /**
   * Decides where each getWork scan starts. It stays null until setProcessPoolIterator runs, and
   * start already calls toString on it.
   */
  private ProcessPoolIterator processPoolIterator;
  private WorkerRegistry workerRegistry;
  /**
   * Worker IDs that received a SHUTDOWN command. It is null until start runs, and it is changed
   * only inside methods synchronized on this object.
   */
  private Set<Long> workersToShutdown;

  public void start() throws Exception {
    log.info("started" + ": process-pool-iterator[" + this.processPoolIterator.toString() + "]");
    // Registering as listener lets workerUnregistered drop IDs of workers that leave the registry.
    this.workerRegistry.addListener(this);
    this.workersToShutdown = new HashSet<Long>();
  }

  public void stop() {
    log.info("stopped");
  }

  /**
   * Only "continuous" (in any letter case) selects the resuming iterator. Any other value, null
   * included, selects the one that always starts at index 0.
   */
  public void setProcessPoolIterator(final String aIterator) {
    if ("continuous".equalsIgnoreCase(aIterator)) {
      // Remembers the index where the last scan stopped, so the next getWork call starts there and
      // the same leading pool entries are not always tried first.
      this.processPoolIterator = new ProcessPoolIterator() {
         int offset = 0;
         
         public int getOffset() {
           return this.offset;
         }
         
         public void setOffset(int aOffset) {
           this.offset = aOffset;
         }
         
         @Override
         public String toString() {
           return "continuous";
         }
      };
    } else {
      // setOffset discards the value, so every scan begins at pool index 0.
      this.processPoolIterator = new ProcessPoolIterator() {
        
        public int getOffset() {
          return 0;
        }
        
        public void setOffset(int aOffset) {
        }
        
        @Override
        public String toString() {
          return "default";
        }
      };
    }
  }
  
  public void setWorkRequestMonitor(final WorkRequestMonitor aWorkRequestMonitor) {
    this.workRequestMonitor = aWorkRequestMonitor;
  }
  
  public void setMatcherFactory(ProcessMatcherFactory aMatcherFactory) {
    this.matcherFactory = aMatcherFactory;
  }

  public void setProcessPool(ProcessPool aPoolService) {
    this.processPool = aPoolService;
  }

  public void setProcessService(ProcessService aProcessService) {
    this.processService = aProcessService;
  }

  public void setSystemService(SystemService aSystemService) {
    this.systemService = aSystemService;
  }
  
  public void setProcessSearchService(ProcessSearchService aProcessSearchService) {
    this.processSearchService = aProcessSearchService;
  }
  
  public void setWorkerRegistry(WorkerRegistry aWorkerRegistry) {
    this.workerRegistry = aWorkerRegistry;
  }

  /**
   * Every request gets the same 10 * 1000 = 10000 pause. The request and matcher are not
   * consulted.
   */
  private long getSleepTime(final WorkRequest aRequest,
                            final ProcessMatcher aMatcher) {
    return 10 * 1000;
  }
  
  /**
   * The search is re-run after each terminate call and the loop ends only once a search returns no
   * ACTIVE process. A failed search yields an empty list, which also ends the loop.
   */
  private void terminateAllActiveProcesses(final String aMessage) {
    List<com.welreren.oms.invoker.service.process.Process> processes = this.getActiveProcesses();
    while (processes.size() > 0) {
      this.processService.terminate(processes, aMessage);
      processes = this.getActiveProcesses();
    }
  }
  
  private List<com.welreren.oms.invoker.service.process.Process> getActiveProcesses() {
    List<com.welreren.oms.invoker.service.process.Process> processes = new ArrayList<com.welreren.oms.invoker.service.process.Process>();
    
    try {
      // On any failure the empty list created above is returned instead of an exception.
      processes = this.processSearchService.getByStatus(ProcessStatus.ACTIVE);
    } catch (Throwable t) {
      log.error("can not obtain active processes", t);
    }
    
    return processes;
  }
  
  public void holdProcessing(final boolean aTerminateActiveNow) 
    throws WorkerServiceException {
    this.holdProcessing(aTerminateActiveNow, null);
  }
  
  public void holdProcessing(final boolean aTerminateActiveNow, final String aMessage) 
      throws WorkerServiceException {
    log.info("holding processing: " + (aTerminateActiveNow ? "**NOW**" : "gentle way"));
    // The flag is set before terminating, so getWork stops handing out work while the active
    // processes are being killed.
    this.systemService.setProcessingOnHold(true);
    if (aTerminateActiveNow) {
      this.terminateAllActiveProcesses(aMessage);
    }
  }
  
  public void resumeProcessing() 
    throws WorkerServiceException {
    log.info("resuming processing");
    this.systemService.setProcessingOnHold(false);
  }
  
  private synchronized void scheduleWorkerShutdown(final long aWorkerID) {
    log.info("worker[" + aWorkerID + "] is scheduled to shutdown");
    this.workersToShutdown.add(aWorkerID);
  }
  
  private synchronized void unscheduleWorkerShutdown(final long aWorkerID) {
    log.info("worker[" + aWorkerID + "] shutdown is unscheduled");
    this.workersToShutdown.remove(aWorkerID);
  }
  
  /**
   * Maps the command to a registry status, plus whether to schedule shutdown and whether to kill
   * the worker's running processes. SHUTDOWN_NOW sets both flags, STOP_NOW kills processes only,
   * and RESUME sets neither. A null command fails in the switch before any state changes.
   */
  public WorkerDescriptor controlWorker(final long aWorkerID, final Command aCommand) 
    throws Exception {
    boolean shouldShutdown = false;
    boolean terminateProcesses = false;
    Status status = null;
    switch (aCommand) {
    case SHUTDOWN: shouldShutdown = true; status = Status.SHUTTING_DOWN; break;
    case SHUTDOWN_NOW: shouldShutdown = true; terminateProcesses = true; status = Status.SHUTTING_DOWN; break;
    case STOP: status = Status.STOPPING; break;
    case STOP_NOW: terminateProcesses = true; status = Status.STOPPING; break;
    case RESUME: status = Status.RUNNING; break;
    default: throw new WorkerServiceException("unknown worker command [" + aCommand + "]");
    }
    
    Properties properties = new Properties();
    properties.put("worker.status", status.toString());
    // The registry is updated first, so the descriptor returned already carries the new
    // worker.status. getWork reads that status on the worker's next poll.
    final WorkerDescriptor worker = this.workerRegistry.update(aWorkerID, properties);

    if (shouldShutdown) {
      this.scheduleWorkerShutdown(aWorkerID);
    } else {
      // STOP, STOP_NOW and RESUME each cancel any earlier shutdown scheduled for this worker.
      this.unscheduleWorkerShutdown(aWorkerID);
    }
    
    if (terminateProcesses) {
      this.processService.terminate(this.processService.getWorkerActiveProcesses(aWorkerID), "aborted by shutting down worker");
    }
    
    return worker;
  }

  /**
   * Every failure, including one from the matcher factory or the registry, reaches the caller as a
   * WorkerServiceException.
   */
  @Override
  public WorkResponse getWork(@NotNull final WorkRequest aRequest)
      throws WorkerServiceException {
    try {
      final WorkResponse response = new WorkResponse();
      response.setEntries(new HashSet<WorkResponseEntry>());
      final ProcessMatcher matcher = this.matcherFactory.getMatcher(aRequest, response);
      final long workerID = aRequest.getWorkerID();
      final WorkerDescriptor worker = this.workerRegistry.getByID(workerID);
      
      // An unknown worker ID gets an empty response with no sleep value and no shutdown flag.
      if (worker == null) {
        return response;
      }
     
      // A global hold, or any worker status other than RUNNING, ends the call without touching the
      // pool.
      if (this.systemService.isProcessingOnHold() ||
         worker.getStatus() != Status.RUNNING) {
        Status status = worker.getStatus();
        // Answering a STOPPING worker completes its stop by moving it to STOPPED. Later polls from
        // that worker still land in this branch, because STOPPED is not RUNNING.
        if (status == Status.STOPPING) {
          Properties props = new Properties(); 
          props.put("worker.status", Status.STOPPED.toString());
          this.workerRegistry.update(workerID, props);
        } 
        // Only a SHUTTING_DOWN worker is told to shut down. Stopped or held workers are just told
        // to sleep.
        response.setShouldShutdown(status == Status.SHUTTING_DOWN);
        response.setSleep(this.getSleepTime(aRequest, matcher));
        return response;
      }

      int idx = this.processPoolIterator.getOffset();
      int max = this.processPool.size();

      // At most one full pass over the pool, ended early once the matcher can take no more.
      // Example with offset 3 and size 5 where everything matches: indexes 3, 4, 0, 1 and 2 are
      // visited, and idx ends at 3 again.
      for (int i = 0; i < max && matcher.canMatchMore(); i++) {
        // Wraps to 0 when idx reaches max. This also covers an offset left over from a larger
        // pool.
        idx = (idx < max ? idx : 0);
        PoolEntry entry = this.processPool.takeEntry(idx);
        // A null entry is skipped, but idx still advances.
        if (entry != null) {
          WorkerCapability capability = matcher.match(entry.getProcess());
          if (capability != null) {
            this.activateProcess(aRequest, response, entry, capability);
          } else {
            // Entries the matcher rejects go back to the pool for other workers.
            this.processPool.returnEntry(entry);
          }
        }
        idx++;
      }
      
      // If the matcher stopped early, this may be one past the last index, for example 5 with size
      // 5. The next call then wraps it to 0.
      this.processPoolIterator.setOffset(idx);
      
      // The monitor learns about each request, and only requests that received no work get a sleep
      // time.
      if (response.getEntries().isEmpty()) {
        if (log.isDebugEnabled()) {
          log.debug("no work found."
                  + " pool[free/size] = ["
                  + this.processPool.estimateFree()
                  + "/"
                  + this.processPool.size()
                  + "]");
        }
        
        response.setSleep(this.getSleepTime(aRequest, matcher));
        this.workRequestMonitor.onNonServedRequest(aRequest, response);
      } else {
        this.workRequestMonitor.onServedRequest(aRequest, response);
      }

      return response;

    } catch (Throwable t) {
      throw new WorkerServiceException(t);
    }
  }

  @Override
  public UpdateResponse updateStatus(final UpdateRequest aRequest)
    throws WorkerServiceException {
    if (aRequest == null) {
      throw new NullArgumentException("update-request");
    }
    try {
      // The update time is placed in the shared holder for the whole batch and cleared in finally,
      // even when the call fails.
      ProcessUpdateContextHolder.setDate(new Date());
      UpdateResponse response = new UpdateResponse();
      response.setActions(new HashMap<Long, RuntimeProcessAction>());
      final Set<ProcessUpdate> updates = aRequest.getUpdates();
      if (updates != null) {
        for (Iterator<ProcessUpdate> it = updates.iterator(); it.hasNext();) {
          ProcessUpdate update = it.next();
          RuntimeProcessStatus status = update.getStatus();

          // A null status fails the switch, and that aborts the remaining updates in the batch.
          // Failures inside the two handlers are caught there and do not stop the loop.
          switch (status) {
          case TERMINATED:

            this.terminateProcess(aRequest, update, response);
            break;

          default:
            this.updateProcess(aRequest, update, response);

          }
        }
      }
      // Actions hold only the processes marked ABORT. Every other process falls back to CONTINUE.
      response.setDefaultAction(RuntimeProcessAction.CONTINUE);
      return response;
    } catch (Throwable t) {
      throw new WorkerServiceException(t);
    } finally {
      ProcessUpdateContextHolder.setDate(null);
    }
  }

  /**
   * Success activates the process for this worker and consumer, takes it out of the pool and adds
   * it to the response with the matcher's correlation ID.
   */
  private void activateProcess(final WorkRequest aRequest,
                               final WorkResponse aResponse,
                               final PoolEntry aEntry,
                               final WorkerCapability aCapability) {
    try {
      this.processService.activate(aEntry.getProcess(), aRequest.getWorkerID(),
              aRequest.getConsumerID());

      // Removal comes only after activation succeeds, so a failed activation can still decide
      // where the entry goes.
      this.processPool.removeEntry(aEntry);

      WorkResponseEntry responseEntry = new WorkResponseEntry();
      responseEntry.setProcess(aEntry.getProcess());
      responseEntry.setCorrelationID(aCapability.getCorrelationID());
      aResponse.getEntries().add(responseEntry);

    } catch (LockServiceException e) {

      log.info("can not acqure lock for process: "
              + aEntry.getProcess().getID() + "  reason: " + e.getMessage());

      // A lock failure puts the entry back in the pool, so a later scan can try it again.
      this.processPool.returnEntry(aEntry);

    } catch (ProcessServiceException e) {

      log.info("can not activate process: " + aEntry.getProcess().getID()
              + "  reason: " + e.getMessage(), e);

      // A process-service failure drops the entry from the pool instead of retrying it.
      this.processPool.removeEntry(aEntry);

    } catch (Throwable t) {

      log.error("can not activate process: " + aEntry.getProcess().getID(), t);
      /**
       * Encountered an unknown error -> stop to process that 
       */
      this.processPool.removeEntry(aEntry);
    }
  }

  /**
   * Failures are only logged. No action is added for the process, so the worker receives the
   * default CONTINUE.
   */
  private void terminateProcess(final UpdateRequest aRequest,
                                final ProcessUpdate aUpdate, 
                                final UpdateResponse aResponse) {
    try {
      this.processService.terminate(aUpdate.getProcessID(),
              aUpdate.getProperties());
    } catch (ProcessServiceException e) {
      log.warn("can not terminate worker's process: "
              + aUpdate.getProcessID() + "  reason: " + e.getMessage());
    } catch (Throwable t) {
      log.error("unknown error during process termination: "
              + aUpdate.getProcessID(), t);
    }
  }

  /**
   * Extends the process by the worker's announced wait time. Any failure turns into termination
   * with an ABORT action for that process.
   */
  private void updateProcess(final UpdateRequest aRequest,
                             final ProcessUpdate aUpdate,
                             final UpdateResponse aResponse) {
    com.welreren.oms.invoker.service.process.Process process = null;
    try {

      long protractTime = aUpdate.getWaitForNextUpdate();

      // Zero or negative waits are replaced by 30000 rather than rejected.
      if (protractTime <= 0) {

        log.warn("process-protract value corrected "
                + "from " + protractTime + "  to 30000"
                + " -> process: " + aUpdate.getProcessID());

        protractTime = 30000L;
      }

      this.processService.update(aUpdate.getProcessID(), protractTime,
              aUpdate.getProperties());

    } catch (LockServiceException e) {
      /**
       * Looks like process holder has not active locks which prevents workers
       * to update process -> lets stop this process
       */
      log.info("can not protract resource lock for worker's update -> try to terminate process: "
              + aUpdate.getProcessID() + " reason: " + e.getMessage());

      this.terminateProcessByUpdateError(aRequest, aResponse, aUpdate, process, e);

    } catch (ProcessServiceException e) {

      log.warn("can not update worker's process -> try to terminate process: "
              + aUpdate.getProcessID() + "   error: " + e.getMessage());

      this.terminateProcessByUpdateError(aRequest, aResponse, aUpdate, process, e);

    } catch (Throwable t) {

      log.error("unknown error during update of process described in "
              + "'worker-update' -> process will be terminated "
              + "(worker must ABORT process execution). process: "
              + aUpdate.getProcessID(), t);

      this.terminateProcessByUpdateError(aRequest, aResponse, aUpdate, process, t);
    }
  }

  /**
   * Records ABORT for the process in the response whether or not the termination itself succeeds.
   */
  private void terminateProcessByUpdateError(final UpdateRequest aRequest,
                                             final UpdateResponse aResponse,
                                             final ProcessUpdate aUpdate,
                                             final com.welreren.oms.invoker.service.process.Process aProcess,
                                             final Throwable aError) {
    try {
      this.processService.terminate(aUpdate.getProcessID(),
          aUpdate.getProperties());
    } catch (ProcessServiceException e) {
      log.warn("can not terminate process (by update-error): "
          + aUpdate.getProcessID() + "  reason: " + e.getMessage());
      return;
    } catch (Throwable t) {
      log.error("can not terminate process  (by update-error): "
          + aUpdate.getProcessID(), t);
      return;
    } finally {
      // Runs even after the early returns in the catch blocks, so the worker is always told to
      // abort.
      aResponse.getActions().put(aUpdate.getProcessID(),
                                RuntimeProcessAction.ABORT);
    }
  }
  
  /**
   * Holds the scan start position across getWork calls.
   */
  private interface ProcessPoolIterator {
    int getOffset();
    void setOffset(int aOffset);
  }

  public void workerRegistered(WorkerDescriptor aDescriptor) {
  }

  public void workerUpdated(WorkerDescriptor aDescriptor) {
  }
  
  /**
   * Synchronized like the schedule methods, so changes to the shutdown set do not overlap.
   */
  public synchronized void workerUnregistered(WorkerDescriptor aDescriptor) {
    this.workersToShutdown.remove(aDescriptor.getID());
  }
}
