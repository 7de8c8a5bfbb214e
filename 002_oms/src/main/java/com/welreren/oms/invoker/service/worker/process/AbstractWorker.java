/*
 * Runs a worker consumer that registers with a monitor service, asks a work service for jobs that
 * match its declared capabilities, and runs each job by compiling an RCML file and executing the
 * named process instance. run retries allocateWorkerDescriptor, doJob and releaseWorkerDescriptor
 * in an endless loop, pausing 10 seconds after each attempt. doJob polls getWork, sleeps when
 * there is no work, and passes each entry to process, which sends a TERMINATED status update from
 * its finally block whether the job succeeded, failed or was interrupted. The shutdownHook field
 * is shared between the worker thread and onShutdownHook callers, and synchronized methods guard
 * it so another thread can interrupt the running process.
 */
package com.welreren.oms.invoker.service.worker.process;

import com.welreren.oms.invoker.service.process.client.KeepAliveProcessService;
import com.welreren.oms.invoker.service.process.client.RCMLRuntimeProcessEnvironment;
import com.welreren.oms.invoker.service.process.client.RuntimeProcessEnvironment;
import com.welreren.oms.invoker.service.process.client.WorkerMonitorService;
import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceFetcherService;
import com.welreren.oms.invoker.service.resource.ResourceFetcherServiceFactory;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkResponseEntry;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerService;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessCompilerListener;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;
import com.welreren.oms.util.Threads;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.rcml.core.RCMLInterruptedException;
import net.rcml.core.compiler.CompilerFactory;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;

public class AbstractWorker implements Runnable {

    /**
     * Callbacks invoked from the worker thread. onDescriptorAllocated fires only when this worker
     * allocated a new descriptor itself. onJobStarted and onJobFinished bracket each non-empty
     * batch of entries, and onJobFinished is skipped if process throws.
     */
    public interface ConsumerLifecycleListener {
        void onDescriptorAllocated(WorkerDescriptor aDescriptor);

        void onJobStarted();
        void onJobFinished();
    }

    private final Log                                  log;
    private final String                               workerName;
    /**
     * Forms part of getFullName and is sent as the consumer ID in every WorkRequest.
     */
    private final long                                 consumerIndex;
    private final int                                  maxConsumers;
    private final String                               projectName;
    private final String                               releaseName;
    private final String                               buildNumber;
    private final ApplicationContext                   context;
    private final WorkerMonitorService                 workerMonitorService;
    private final WorkerService                        workerService;
    private final ResourceFetcherServiceFactory        resourceFetcherServiceFactory;
    private final KeepAliveProcessService              keepAliveService;
    private final ConsumerLifecycleListener            consumerListener;
    private final List<OMSWorkerCapability>            capabilities;
    private final Set<String>                          workerProfiles;
    /**
     * A non-negative value fixes the idle sleep between polls. A negative value makes doJob use
     * the sleep suggested by the server in each WorkResponse.
     */
    private final long                                 timeout;
    /**
     * When true, this worker allocates and releases its own descriptor. When false, it only waits
     * for a descriptor that was allocated elsewhere and never releases it.
     */
    private final boolean                              manageWorkerDescriptor;
    private final String                               execParserMode;
    private final String                               execShell;
    /**
     * Holds the id attributes of the process elements found in rcmlFile, read once at construction
     * and advertised in the descriptor.
     */
    private final Set<String>                          rcmlProfiles;
    private final File                                 rcmlFile;
    /**
     * Non-null only while process is running a job. It is read and written only inside
     * synchronized methods.
     */
    private       Runnable                             shutdownHook;

    public AbstractWorker(
            @NotNull ApplicationContext                  aContext
          , @NotNull String                              aLogName
          , @NotNull String                              aExecParserMode
          , @NotNull String                              aExecShell
          , @NotNull String                              aWorkerName
          , long                                         aConsumerIndex
          , int                                          aMaxConsumers
          , @NotNull String                              aProjectName
          , @NotNull String                              aReleaseName
          , @NotNull String                              aBuildNumber
          , @NotNull File                                aRCMLFile
          , long                                         aTimeout
          , @NotNull List<OMSWorkerCapability>           aCapabilities
          , @NotNull Set<String>                         aWorkerProfiles
          , boolean                                      aManageWorkerDescriptor
          , @NotNull WorkerMonitorService                aWorkerMonitorService
          , @NotNull WorkerService                       aWorkerService
          , @NotNull ResourceFetcherServiceFactory       aResourceFetcherServiceFactory
          , @NotNull KeepAliveProcessService             aKeepAliveProcessService
          , @NotNull ConsumerLifecycleListener           aConsumerListener
    ) {
        log                           = LogFactory.getLog(aLogName);
        context                       = aContext;
        workerName                    = aWorkerName;
        consumerIndex                 = aConsumerIndex;
        maxConsumers                  = aMaxConsumers;
        projectName                   = aProjectName;
        releaseName                   = aReleaseName;
        buildNumber                   = aBuildNumber;
        execParserMode                = aExecParserMode;
        execShell                     = aExecShell;
        rcmlFile                      = aRCMLFile;
        // If the RCML file cannot be parsed, this yields an empty set and construction continues.
        rcmlProfiles                  = getRCMLProfiles(aRCMLFile);
        timeout                       = aTimeout;
        capabilities                  = aCapabilities;
        workerProfiles                = aWorkerProfiles;
        manageWorkerDescriptor        = aManageWorkerDescriptor;
        workerMonitorService          = aWorkerMonitorService;
        workerService                 = aWorkerService;
        resourceFetcherServiceFactory = aResourceFetcherServiceFactory;
        keepAliveService              = aKeepAliveProcessService;
        consumerListener              = aConsumerListener;
    }

    /**
     * Only registries contribute descriptors. Other ResourceFetcherService implementations are
     * skipped, so the result may be empty.
     */
    @NotNull
    private static List<ResourceProducerServiceDescriptor> describeResourceFetcherServices(
        @NotNull Collection<ResourceFetcherService> aServices
    ) {
        List<ResourceProducerServiceDescriptor> result = new ArrayList<ResourceProducerServiceDescriptor>();
        for (ResourceFetcherService i : aServices) {
            if (i instanceof AbstractResourceServiceRegistry) {
                AbstractResourceServiceRegistry j = (AbstractResourceServiceRegistry) i;
                result.addAll(j.getProducerServiceDescriptors());
            }
        }
        return result;
    }

    /**
     * For example, capabilities ("build","ci") and ("test","qa") give "[build:ci] [test:qa] ",
     * with a trailing space after each entry.
     */
    @NotNull
    private static String dumpConsumerCapabilities(@NotNull List<OMSWorkerCapability> aCapabilities) {
        StringBuilder result = new StringBuilder();
        for (OMSWorkerCapability i : aCapabilities) {
            result.append('[').append(i.getProcessID()).append(':').append(i.getProcessGroup()).append("] ");
        }
        return result.toString();
    }

    @NotNull
    public String getFullName() {
        // For example, worker name "w" with consumer index 2 gives "w[2]".
        return workerName + '[' + consumerIndex + ']';
    }

    /**
     * Returns null when descriptors are not managed here. In that case it blocks and polls
     * getWorkerID about once per second until an ID exists, so run never calls
     * onDescriptorAllocated for this worker.
     */
    @Nullable
    private WorkerDescriptor allocateWorkerDescriptor() throws Exception {

        if (!manageWorkerDescriptor) {
            int counter = 0;
            Long id;
            while ((id = workerMonitorService.getWorkerID()) == null) {
                // The counter starts at 0, so the first wait is logged at once and then every
                // fifth poll (0, 5, 10, ...).
                if (counter % 5 == 0) {
                    log.info("waiting for the worker-descriptor allocation");
                }
                Threads.sleepSilently(1000);
                counter++;
            }
            log.info("detected already allocated worker-descriptor with id[" + id + ']');
            return null;
        }

        WorkerDescriptor descriptor = new WorkerDescriptor();
        descriptor.setName(workerName);
        Properties properties = new Properties();
        // All JVM system properties are copied first, so the worker.* keys set below override any
        // system property with the same name. The active consumer count is reported as 0 at
        // allocation time.
        properties.putAll(System.getProperties());
        properties.setProperty("worker.consumer.active", String.valueOf(0));
        properties.setProperty("worker.consumer.max", String.valueOf(maxConsumers));
        properties.setProperty("worker.sleeptime", String.valueOf(timeout));
        properties.setProperty("worker.release.name", releaseName);
        properties.setProperty("worker.build.number", buildNumber);
        // worker.ip is left out when the monitor cannot supply an address.
        String ip = workerMonitorService.getIP();
        if (ip != null) {
            properties.setProperty("worker.ip", ip);
        }
        descriptor.setProperties(properties);
        descriptor.setProfiles(workerProfiles);
        descriptor.setRCMLProfiles(rcmlProfiles);
        descriptor.setResourceFetchers(describeResourceFetcherServices(resourceFetcherServiceFactory.getServices().values()));
        // The descriptor returned by the monitor carries the assigned ID. The local descriptor is
        // only the request.
        WorkerDescriptor result = workerMonitorService.allocate(descriptor);
        log.info("allocated new worker-descriptor with id[" + result.getID() + "]");

        return result;
    }

    private void releaseWorkerDescriptor() {
        // This is a no-op when the descriptor is owned elsewhere. Release failures are only
        // logged, so run's loop keeps going.
        if (!manageWorkerDescriptor) {
            return;
        }
        try {
            workerMonitorService.release();
        } catch (Exception e) {
            log.warn("can not release worker: " + e.getMessage());
        }
    }

    @Override
    public void run() {
        try {

            log.info(
                    String.format(
                            "starting %s (%s release %s build %s), capabilities: %s"
                            ,
                            getFullName(),
                            projectName,
                            releaseName,
                            buildNumber,
                            dumpConsumerCapabilities(capabilities)
                    )
            );

            // This loop has no normal exit. doJob only leaves by throwing, or ends the JVM on a
            // shutdown command.
            while (true) {
                try {

                    // Returns null when manageWorkerDescriptor is false, so the listener is told
                    // only about descriptors this worker created.
                    WorkerDescriptor workerDescription = allocateWorkerDescriptor();
                    if (workerDescription != null && consumerListener != null) {
                        consumerListener.onDescriptorAllocated(workerDescription);
                    }

                    doJob();

                } catch (Throwable t) {
                    log.error(t.getMessage(), t);
                } finally {
                    // The release runs after every attempt, successful or not, and the 10 s pause
                    // that follows limits reconnects against a failing service to one every 10
                    // seconds.
                    releaseWorkerDescriptor();
                    log.info("reconnect timeout: " + 10 + 's');
                    Threads.sleepSilently(10000);
                }
            }

        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        }

    }

    public void doJob() throws Exception {

        if (this.timeout >= 0) {
            log.info("timeout: " + this.timeout);
        } else {
            log.info("timeout is driven by server");
        }

        // The capability set is built once per doJob call and reused in every request. Each
        // correlation ID is the identity hash code of its OMSWorkerCapability, because that class
        // does not override hashCode.
        Set<WorkerCapability> capabilities = new HashSet<WorkerCapability>();
        for (OMSWorkerCapability i : this.capabilities) {
            WorkerCapability workerCapability = new WorkerCapability();
            workerCapability.setCorrelationID(i.hashCode());
            Properties p = new Properties();
            p.put("eoms.process", i.getProcessID());
            p.put("eoms.process.group", i.getProcessGroup());
            workerCapability.setProperties(p);
            capabilities.add(workerCapability);
        }

        while (true) {
            // Checked before every poll: if the registration has gone, the exception sends run
            // back to allocate again after its 10 s pause.
            Long workerID = workerMonitorService.getWorkerID();
            if (workerID == null) {
                throw new RuntimeException("consumer has been already unregistered");
            }

            WorkRequest workRequest = new WorkRequest();
            workRequest.setCapabilities(capabilities);
            workRequest.setWorkerID(workerID);
            workRequest.setConsumerID(consumerIndex);
            WorkResponse workResponse = workerService.getWork(workRequest);

            // A shutdown command ends the whole JVM, not just this consumer.
            if (workResponse.getShouldShutdown()) {
                log.info("shutting down by command from the core");
                System.exit(0);
            }

            Set<WorkResponseEntry> entries = workResponse.getEntries();
            if (entries == null || entries.isEmpty()) {

                // For example, with timeout -1 and a server sleep of 5000, the worker sleeps 5000.
                // With timeout 0, it never sleeps and polls again at once.
                long sleep = this.timeout >= 0 ? this.timeout : workResponse.getSleep();

                // A zero or negative sleep skips the pause entirely.
                if (sleep > 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("no work -> sleep: " + sleep);
                    }
                    Threads.sleepSilently(sleep);
                }

                continue;
            }
            if (consumerListener != null) {
                consumerListener.onJobStarted();
            }
            // Entries run one after another on this thread. An exception from process, which can
            // only come from its final status update, skips the remaining entries.
            for (WorkResponseEntry entry : entries) {
                process(entry);
            }
            if (consumerListener != null) {
                consumerListener.onJobFinished();
            }

        }

    }

    /**
     * The hook captures the given instance and, when run, interrupts its runtime environment.
     * Errors are logged, not propagated, so a caller of onShutdownHook is not disturbed by a
     * failing interrupt.
     */
    private synchronized void setUpShutdownHook(@NotNull final ProcessInstance aProcessInstance) {
        shutdownHook = new Runnable() {
            @Override
            public void run() {
                try {
                    RuntimeProcessEnvironment runtime = aProcessInstance.getRuntimeEnvironment();
                    if (runtime != null) {
                        runtime.interrupt();
                    }
                    log.info("shutdown-hook executed: " + getFullName());
                } catch (Throwable t) {
                    log.error("can't execute shutdown-hook", t);
                }
            }
        };
    }

    /**
     * Called from process's finally block, so onShutdownHook does nothing between jobs.
     */
    private synchronized void tearDownShutdownHook() {
        shutdownHook = null;
    }

    /**
     * Can be called from another thread. Because it runs under the same lock as setting and
     * clearing the hook, it cannot observe a half-updated hook, but it can block while the other
     * thread holds the lock.
     */
    public synchronized void onShutdownHook() {
        if (shutdownHook != null) {
            shutdownHook.run();
        }
    }

    /**
     * Compiles the RCML file and creates a new child interpreter for every job, so no interpreter
     * state carries over between jobs. The outcome is always reported through
     * workerService.updateStatus in the finally block.
     */
    private void process(@NotNull WorkResponseEntry aEntry) throws WorkerServiceException {
        final com.welreren.oms.invoker.service.process.Process process = aEntry.getProcess();
        log.info(
                "new job" +
                        " -> correlationID:"     + aEntry.getCorrelationID() +
                        " processID: "           + process.getID()
        );

        ProcessInstance processInstance = null;
        // These defaults describe failure. Only a completed run sets them to "done" and false. On
        // an exception the message becomes the exception's message, which may be null.
        String finalMessage = "unknown";
        boolean executionError = true;
        try {
            net.rcml.core.compiler.Compiler compiler = CompilerFactory.createCompiler("process", new ProcessCompilerListener());
            CompilerOutput output = compiler.compile(rcmlFile.toURI().toURL());
            Interpreter interpreter = InterpreterImpl.getRootInterpreter().createChildInterpreter(true);
            // no stubs are provided for unresolved symbols
            interpreter.interpret(
                    output,
                    aSymbol -> null
            );

            // The job's eoms.process property picks which process definition in the RCML file to
            // run. It is looked up by the same id values that getRCMLProfiles collects.
            String rcmlProcessID = (String) process.getProperties().get("eoms.process");
            if (rcmlProcessID == null) {
                throw new RuntimeException("can not start process -> eoms.process property is not defined");
            }

            // If the symbol is not a ProcessInstance, the cast throws and the Throwable handler
            // below reports it as a failed job.
            processInstance = (ProcessInstance) interpreter.getProperty(rcmlProcessID);

            if (processInstance == null) {
                throw new RuntimeException("UNKNOWN PROCESS: " + rcmlProcessID);
            }

            processInstance.setProcess(process);
            processInstance.setApplicationContext(context);
            // The same environment wraps this interpreter, is registered with the keep-alive
            // service and is interrupted by the shutdown hook.
            processInstance.setRuntimeEnvironment(new RCMLRuntimeProcessEnvironment(interpreter));

            processInstance.setExecParserMode(execParserMode);
            processInstance.setExecShell(execShell);

            // Registration and the hook are set up before run, so keep-alive tracking and external
            // interrupts can reach the process while it executes.
            keepAliveService.addProcess(process, processInstance.getRuntimeEnvironment());
            setUpShutdownHook(processInstance);
            processInstance.run(interpreter);

            finalMessage = "done";
            executionError = false;

        } catch (RCMLInterruptedException e) {
            finalMessage = e.getMessage();
            log.warn("process interrupted: " + process.getID() + " -> " + e.getMessage());
            return;
        } catch (Throwable t) {
            finalMessage = t.getMessage();
            log.info("error in process: " + process.getID(), t);
            return;
        } finally {

            // Reached on every exit path, including the early returns in the catch blocks.
            log.info("terminated: " + process.getID());

            // The hook is cleared before reporting, so a late shutdown call cannot interrupt a
            // runtime that has already finished.
            tearDownShutdownHook();

            RuntimeProcessEnvironment runtime = keepAliveService != null
                        ? keepAliveService.removeProcess(process) : null;

            UpdateRequest updateRequest = new UpdateRequest();
            Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
            updateRequest.setUpdates(updates);

            ProcessUpdate update = new ProcessUpdate(process.getID(), RuntimeProcessStatus.TERMINATED);
            Map<String, Object> properties = new HashMap<String, Object>();
            if (runtime != null) {
                // Properties produced by the runtime are added first, so the eoms.process.* keys
                // set below replace any of the same name.
                properties.putAll(runtime.popNewProperties());
            }
            properties.put("eoms.process.worker",        workerMonitorService.getWorkerUniqueName());
            // A null message, such as from an exception without one, leaves the key out.
            if (finalMessage != null) {
                properties.put("eoms.process.message",   finalMessage);
            }
            properties.put("eoms.process.runtime-error", executionError);
            // Output keys are present only if the process instance was found. Failures before the
            // lookup report no output.
            if (processInstance != null) {
                properties.put("eoms.process.output.all",         processInstance.getCommittedResources());
                properties.put("eoms.process.output.std.out",     processInstance.getStandardOut());
                properties.put("eoms.process.output.std.error",   processInstance.getStandardError());
            }
            update.setProperties(properties);

            updates.add(update);

            // The update is sent even for failed jobs. If it throws, the exception leaves process
            // and reaches run's retry loop through doJob.
            workerService.updateStatus(updateRequest);
        }
    }

    /**
     * Reads only the direct children of the root element that are named "process". For example, a
     * root holding process elements with ids "a" and "b" gives {a, b}. An element without an id
     * adds null. A read or parse failure returns an empty set instead of throwing.
     */
    @NotNull
    private static Set<String> getRCMLProfiles(@NotNull File aRcmlFile) {
        Set<String> result = new HashSet<String>();
        SAXReader reader = new SAXReader();
        Document document = null;
        try {
            document = reader.read(aRcmlFile);
        } catch (DocumentException e) {
            return result;
        }
        Iterator<Element> i = document.getRootElement().elementIterator("process");
        while (i.hasNext()) {
            result.add(i.next().attributeValue("id"));
        }
        return result;
    }
}
