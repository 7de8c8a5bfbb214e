/*
 * Wraps another ProcessService and reruns activate, update, single-process terminate and reset
 * when they fail with a ProcessServiceException whose direct cause is a Spring
 * PessimisticLockingFailureException, sleeping a fixed time between tries. Each of these wraps the
 * matching target call in an anonymous WorkUnit and hands it to the private run loop. Scheduling,
 * lookups, counts and listener registration go straight to the target without retry. The target
 * must be set through setTarget before any call, and retries and sleep time are read again on
 * every pass of the loop.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.lock.LockServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.PessimisticLockingFailureException;

/**
 * Provides retry on PessimisticLockingFailureExceptions.
 */
public class ProcessServiceWithRetry implements ProcessService
{
    private final Log log = LogFactory.getLog("eoms.invoker.process-service-with-retry");

    /**
     * Delegate for every call; it stays null until setTarget, so any earlier call throws
     * NullPointerException.
     */
    private ProcessService target;
    /**
     * Number of extra attempts after the first; the default 3 allows up to four calls in total.
     */
    private int retries = 3;
    /**
     * Pause in milliseconds between attempts.
     */
    private long sleepTime = 1000;

    // operation
    public void start() throws Exception
    {
        log.info("started: retries[" + this.retries + "] sleep-time[" + this.sleepTime + "]");
    }

    public void stop()
    {
        log.info("stopped");
    }

    public Process schedule(int aPriority, List<String> aResources, Map aProperties) throws ProcessServiceException
    {
        return target.schedule(aPriority, aResources, aProperties);
    }

    public void activate(final Process aProcess, final Long aWorkerID) throws ProcessServiceException, LockServiceException
    {
        run(
            new WorkUnit<LockServiceException>()
            {
                public void run() throws ProcessServiceException, LockServiceException
                {
                    target.activate(aProcess, aWorkerID);
                }
            }
        );
    }

    public void activate(final Process aProcess, final Long aWorkerID, final Long aConsumerID) throws ProcessServiceException
        , LockServiceException
    {
        run(
            new WorkUnit<LockServiceException>()
            {
                public void run() throws ProcessServiceException, LockServiceException
                {
                    target.activate(aProcess, aWorkerID, aConsumerID);
                }
            }
        );
    }

    public void update(final long aID, final long aProtractTime, final Map aProperties) throws ProcessServiceException
        , LockServiceException
    {
        run(
            new WorkUnit<LockServiceException>()
            {
                public void run() throws ProcessServiceException, LockServiceException
                {
                    target.update(aID, aProtractTime, aProperties);
                }
            }
        );
    }

    /**
     * The WorkUnit type argument is RuntimeException, so run adds no checked exception beyond
     * ProcessServiceException and this method need not declare LockServiceException.
     */
    public void terminate(final long aID, final Map aProperties) throws ProcessServiceException
    {
        run(
            new WorkUnit<RuntimeException>()
            {
                public void run() throws ProcessServiceException
                {
                    target.terminate(aID, aProperties);
                }
            }
        );
    }

    /**
     * Terminates each non-null process in turn, passing one shared map that carries the message
     * under two keys, or an empty map when the message is null. A failure on one process does not
     * stop the rest: UnknownProcessException is ignored, any other exception is logged as a
     * warning, and each call still goes through the retry loop.
     */
    public void terminate(List<Process> aProcesses, String aMessage)
    {
        Map<String, String> map = new HashMap<String, String>();

        if (aMessage != null)
        {
            map.put("system-message", aMessage);
            map.put("eoms.process.message", aMessage);
        }

        for (Process process : aProcesses)
        {
            if (process != null)
            {
                try
                {
                    terminate(process.getID().longValue(), map);
                }
                catch (UnknownProcessException e)
                {
                    // unknown processes are skipped silently
                }
                catch (Exception ex)
                {
                    log.warn("can not terminate process[" + process.getID() + "]: " + ex.getMessage());
                }
            }
        }
    }

    public List<Process> getWorkerActiveProcesses(long aWorkerID) throws Exception
    {
        return target.getWorkerActiveProcesses(aWorkerID);
    }

    /**
     * Any Throwable from the target, checked or not, is rethrown wrapped in IllegalStateException,
     * because this method declares no checked exception.
     */
    public long getCount(ProcessStatus aStatus)
    {
        try
        {
            return target.getCount(aStatus);
        }
        catch (Throwable t)
        {
            throw new IllegalStateException(t);
        }
    }

    public Process get(long aID) throws ProcessServiceException
    {
        return target.get(aID);
    }

    public void addProcessListener(ProcessListener aListener)
    {
        target.addProcessListener(aListener);
    }

    public void removeProcessListener(ProcessListener aListener)
    {
        target.removeProcessListener(aListener);
    }

    public boolean hasProcessListener(ProcessListener aListener)
    {
        return target.hasProcessListener(aListener);
    }

    public void addProcessServiceListener(ProcessServiceListener aListener)
    {
        target.addProcessServiceListener(aListener);
    }

    public void removeProcessServiceListener(ProcessServiceListener aListener)
    {
        target.removeProcessServiceListener(aListener);
    }

    public void reset(final String aReason) throws ProcessServiceException
    {
        run(
            new WorkUnit<RuntimeException>()
            {
                public void run() throws ProcessServiceException
                {
                    target.reset(aReason);
                }
            }
        );
    }

    /**
     * Calls the unit up to max(1, retries + 1) times and returns after the first success. A
     * ProcessServiceException is retried only when its immediate cause is a
     * PessimisticLockingFailureException and attempts remain; other exception types propagate at
     * once. Example with retries 3: attempts 0, 1 and 2 sleep and loop on a locking failure, and
     * attempt 3 rethrows it. On the last pass i < retries is always false, so the loop never ends
     * without returning or throwing.
     */
    private <E extends Exception> void run(WorkUnit<E> aWorkUnit) throws ProcessServiceException, E
    {
        for (int i = 0; i < Math.max(1, this.retries + 1); i++)
        {
            try
            {
                aWorkUnit.run();

                return;
            }
            catch (ProcessServiceException e)
            {
                if (isCausedByPessimisticLockingFailure(e) && i < this.retries)
                {
                    log.warn("*** pessimistic-locking exception [" + i + "]: ", e);

                    sleepSilently(this.sleepTime);
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    /**
     * Catches any Throwable, including InterruptedException, so an interrupted wait just ends
     * early and the next attempt follows.
     */
    private void sleepSilently(long aTime)
    {
        try
        {
            log.info("sleeping for " + aTime + " ms");

            Thread.sleep(aTime);
        }
        catch (Throwable t)
        {
        }
        finally
        {
            log.info("resume execution");
        }
    }

    /**
     * Looks only at the immediate cause; a null exception or null cause yields false.
     */
    private boolean isCausedByPessimisticLockingFailure(Exception e)
    {
        Throwable cause = e == null ? null : e.getCause();

        return cause instanceof PessimisticLockingFailureException;
    }

    /**
     * Not validated; a negative value behaves like 0 and gives a single attempt.
     */
    public void setRetries(int aRetries)
    {
        this.retries = aRetries;
    }

    public void setSleepTime(long aSleepTime)
    {
        this.sleepTime = aSleepTime;
    }

    public void setTarget(ProcessService aTarget)
    {
        this.target = aTarget;
    }

    /**
     * One retryable call; E names the extra checked exception the call may throw, with
     * RuntimeException meaning none.
     */
    private interface WorkUnit<E extends Exception>
    {
        void run() throws ProcessServiceException, E;
    }
}
