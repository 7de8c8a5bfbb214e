/*
 * Keeps a map from process ID to runtime environment. On each run() call it reports every tracked
 * process to the worker service and applies the actions the service answers with. run() snapshots
 * the map under the instance lock and builds one update per process, holding its status, the
 * properties collected since the previous run and a fixed wait value. All updates go out in a
 * single request. ABORT drops the process from the map and interrupts it; CONTINUE only logs.
 * setWorkerService must be called before run(), otherwise the request fails and the error is
 * logged.
 */
package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeepAliveProcessServiceImpl
    implements KeepAliveProcessService, Runnable
{
    private final Log log = LogFactory.getLog("eoms.invoker.keep-alive-process-service");
    private WorkerService workerService;
    /**
     * Guarded by synchronized(this). A second addProcess with the same ID replaces the earlier
     * environment.
     */
    private final Map<Long, RuntimeProcessEnvironment> processes;
    private final long waitForNextUpdate;

    public KeepAliveProcessServiceImpl()
    {
        processes = new HashMap<Long, RuntimeProcessEnvironment>();
        // Fixed here and sent unchanged with every update.
        waitForNextUpdate = 60000L;
    }

    public void setWorkerService(WorkerService aWorkerService)
    {
        workerService = aWorkerService;
    }

    @Override
    public void addProcess(Process aProcess, RuntimeProcessEnvironment aRuntime)
    {
        synchronized (this)
        {
            processes.put(aProcess.getID(), aRuntime);
        }
    }

    @Override
    public RuntimeProcessEnvironment removeProcess(Process aProcess)
    {
        synchronized (this)
        {
            return processes.remove(aProcess.getID());
        }
    }

    private void onAbort(Long aProcessID)
    {
        log.info("abort execution: " + aProcessID);
        RuntimeProcessEnvironment runtime;
        synchronized (this)
        {
            // The process is removed under the lock but interrupted outside it, so a slow
            // interrupt does not block addProcess or removeProcess. IDs that are no longer tracked
            // come back as null and are skipped.
            runtime = processes.remove(aProcessID);
        }
        if (runtime != null)
        {
            try
            {
                runtime.interrupt();
            }
            catch (Throwable t)
            {
                log.warn("can not abort process: " + aProcessID, t);
            }
        }
    }

    private void onContinue(Long aProcessID)
    {
        // currently nothing to do
        log.info("continue execution: " + aProcessID);
    }

    @Override
    public void run()
    {
        UpdateRequest updateRequest = new UpdateRequest();
        Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
        updateRequest.setUpdates(updates);
        Map<Long, RuntimeProcessEnvironment> clone;
        synchronized (this)
        {
            // Copied so that getStatus, popNewProperties and the remote call run without holding
            // the lock; processes added in the meantime are reported on the next run.
            clone = new HashMap<Long, RuntimeProcessEnvironment>(processes);
        }

        for (Map.Entry<Long, RuntimeProcessEnvironment> entry : clone.entrySet())
        {
            ProcessUpdate update = new ProcessUpdate(entry.getKey(), entry.getValue().getStatus());
            // popNewProperties drains the environment's buffer, so each property is sent with one
            // update only.
            update.setProperties(entry.getValue().popNewProperties());
            update.setWaitForNextUpdate(waitForNextUpdate);
            updates.add(update);
        }

        // No request is made while no process is tracked.
        if (!updates.isEmpty())
        {
            try
            {
                UpdateResponse updateResponse = workerService.updateStatus(updateRequest);
                for (Map.Entry<Long, RuntimeProcessAction> entry : updateResponse.getActions().entrySet())
                {
                    switch (entry.getValue())
                    {
                        case ABORT: onAbort(entry.getKey()); break;
                        case CONTINUE: onContinue(entry.getKey()); break;
                        // Any other action is ignored.
                        default:
                    }
                }
            }
            catch (Throwable t)
            {
                // Failures of the request or of action handling are logged here and do not escape
                // run().
                log.error("can not update processes", t);
            }
        }
    }
}
