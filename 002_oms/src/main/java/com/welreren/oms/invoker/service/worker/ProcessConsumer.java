/*
 * Standalone worker that polls the OMS worker service and reports every process it is handed as
 * TERMINATED without running it. main reads an optional sleep override and loads the remote Spring
 * context. run then calls doJob over and over with a 10 s pause after each failure. doJob
 * registers a fresh worker, then loops forever: it refreshes the registration, asks for work, and
 * either posts status updates or sleeps. The Spring context and the timeout are the state shared
 * between these steps, and the timeout must be set before run.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.util.Threads;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ProcessConsumer implements Runnable {

    private static final String[] REMOTE_CONTEXT_FILES = {
            "com/welreren/oms/invoker/spring/oms.remote.xml"
    };
    private final ClassPathXmlApplicationContext context;
    /**
     * A negative value means the sleep length comes from each WorkResponse, and zero or more
     * overrides it with that many milliseconds.
     */
    private long timeout;

    public ProcessConsumer(ClassPathXmlApplicationContext aContext) {
        context = aContext;
    }

    public static void main(String[] args) throws Exception {
        // With no argument the timeout stays negative, so the server decides the sleep; an
        // argument that is not a number makes parseLong throw before the context is loaded.
        long timeout = Long.MIN_VALUE;
        if (args.length > 0) timeout = Long.parseLong(args[0]);

        ProcessConsumer consumer = new ProcessConsumer(new ClassPathXmlApplicationContext(REMOTE_CONTEXT_FILES));
        consumer.setTimeout(timeout);
        consumer.run();
    }

    public void setTimeout(long aTimeout) { timeout = aTimeout;}

    /**
     * doJob never returns normally, so the inner loop goes on only through its exceptions; each
     * Throwable, Error included, is printed, followed by a 10 s pause, and a new doJob then
     * registers a new worker ID.
     */
    public void run() {
        try {
            while (true) {
                try {
                    doJob();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    System.out.println("reconnect timeout: 10s");

                    Threads.sleepSilently(10000);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Closing the context releases the beans that main's context created, and runs only
            // once the outer loop has been left.
            if (context != null) context.close();
        }
    }

    public void doJob() throws WorkerServiceException, WorkerRegistryException {
        if (timeout >= 0) System.out.println("timeout: " + timeout);
        else System.out.println("timeout is defined by server");

        WorkerService service = (WorkerService) context.getBean("workerService");

        // The server serves registered workers only, so the consumer registers one for itself.
        WorkerDescriptor descriptor = new WorkerDescriptor();
        descriptor.setName("process-consumer");
        descriptor.setProperties(new Properties());
        WorkerRegistry registry = (WorkerRegistry) context.getBean("workerRegistry");
        // The registry's returned descriptor carries the ID the server assigned, and every later
        // request in this doJob uses it.
        Long workerID = registry.register(descriptor).getID();

        WorkerCapability capability = new WorkerCapability();
        capability.setCorrelationID(10);
        // Empty properties match every process name and group.
        capability.setProperties(new Properties());

        Set<WorkerCapability> capabilities = new HashSet<>();
        capabilities.add(capability);

        while (true) {
            // Each poll refreshes the registration, so the server's worker collector keeps it.
            registry.update(workerID, descriptor.getProperties());
            WorkRequest workRequest = new WorkRequest();
            workRequest.setCapabilities(capabilities);
            workRequest.setWorkerID(workerID);
            // The capability set is built once and reused in every poll.
            WorkResponse workResponse = service.getWork(workRequest);

            Set<WorkResponseEntry> entries = workResponse.getEntries();
            // A null entry set is treated like an empty one and leads to the sleep branch.
            if (entries != null && !entries.isEmpty()) {
                UpdateRequest updateRequest = new UpdateRequest();
                Set<ProcessUpdate> updates = new HashSet<>();
                updateRequest.setUpdates(updates);

                for (WorkResponseEntry entry : entries) {
                    System.out.println("New work correlationID:" +   entry.getCorrelationID() + " processID: " + entry.getProcess().getID());

                    // The update has only the process ID and status set, so waitForNextUpdate
                    // stays 0 and properties stay null.
                    updates.add(new ProcessUpdate(entry.getProcess().getID(), RuntimeProcessStatus.TERMINATED));
                }
                service.updateStatus(updateRequest);
                // After work was handed out, the next poll follows at once without sleeping.
                continue;
            } else {
                long sleep;
                // For example, an argument of 5000 sleeps 5000 ms after each empty poll; with no
                // argument, a server sleep of 0 or less means polling again at once.
                if (timeout >= 0) sleep = timeout;
                else sleep = workResponse.getSleep();

                if (sleep > 0) {
                    System.out.println("nothing to do, sleep: " + sleep);
                    Threads.sleepSilently(sleep);
                }
            }
        }
    }
}
