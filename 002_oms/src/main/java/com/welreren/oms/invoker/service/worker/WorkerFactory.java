/*
 * Boots a pool of worker threads from configuration and keeps the process alive until shutdown.
 * start merges a classpath properties file with system properties. It turns the eoms.process* keys
 * into CapabilitiesGroup entries and the consumers-number setting into a thread count, then builds
 * one AbstractWorker per thread, each given the capabilities whose index pattern covers it. All
 * workers share one listener state: the volatile descriptor any of them allocates, and an atomic
 * count of running jobs pushed into it. Spring must inject the application context before start,
 * which reads the RCML resource through it and closes it on exit.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.info.RuntimeInfoQuery;
import com.welreren.oms.invoker.service.process.client.KeepAliveProcessService;
import com.welreren.oms.invoker.service.process.client.WorkerMonitorService;
import com.welreren.oms.invoker.service.resource.ResourceFetcherServiceFactory;
import com.welreren.oms.invoker.service.worker.process.AbstractWorker;
import com.welreren.oms.invoker.service.worker.process.OMSWorkerCapability;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessLanguage;
import com.welreren.oms.util.Threads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rcml.core.RCMLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

public class WorkerFactory implements ApplicationContextAware {

    /**
     * Last descriptor reported by any worker; volatile so job callbacks on other threads see it.
     * While it is null the active-job count is left unchanged.
     */
    @Nullable
    private volatile WorkerDescriptor descriptor;
    /**
     * Set by Spring through setApplicationContext. start uses it to find the RCML file and hands
     * it to every worker; both start's finally block and the shutdown hook close it.
     */
    private ConfigurableApplicationContext applicationContext;
    private final WorkerService workerService;
    private final WorkerMonitorService workerMonitorService;
    private final KeepAliveProcessService keepAliveProcessService;
    private final ResourceFetcherServiceFactory resourceFetcherServiceFactory;
    private final String execParserMode;
    private final String execShell;

    public WorkerFactory(@NotNull WorkerService aWorkerService,
            @NotNull WorkerMonitorService aWorkerMonitorService,
            @NotNull ResourceFetcherServiceFactory aResourceFetcherServiceFactory,
            @NotNull KeepAliveProcessService aKeepAliveProcessService,
            @NotNull String aExecParserMode,
            @NotNull String aExecShell)
    {
        this.workerService = aWorkerService;
        this.workerMonitorService = aWorkerMonitorService;
        this.resourceFetcherServiceFactory = aResourceFetcherServiceFactory;
        this.keepAliveProcessService = aKeepAliveProcessService;
        this.execParserMode = aExecParserMode;
        this.execShell = aExecShell;
    }

    /**
     * Reads the resource through the system class loader, so the path is relative to the classpath
     * root. An IOException while reading becomes IllegalStateException naming the file.
     */
    private static Properties loadProperties(@NotNull String aPropertiesFile) {
        Properties p = new Properties();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(aPropertiesFile)) {
            // read properties file
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Can't load properties %s", aPropertiesFile), e);
        }
        return p;
    }

    /**
     * Turns the consumers-number setting into a thread count. cpu-cores-xN multiplies the core
     * count by N (plain cpu-cores uses 1), so cores "4" with "cpu-cores-x2" gives 8. Any other
     * value must be a plain integer: "3" gives 3. A missing or non-numeric core count counts as 1
     * core, an unparsable value yields 1, and a result of 0 or less is reset to 1.
     */
    private static int getConsumersNumber(@NotNull String aParamStr, @NotNull String aCoresStr, @NotNull Log aLog) {
        // matches() needs the whole string to fit, so "cpu-cores-x" without digits falls to the
        // integer branch and then to 1.
        String patternStr = "cpu-cores(?:-x(\\d+))?";
        Pattern coresPattern = Pattern.compile(patternStr);
        Matcher matcher = coresPattern.matcher(aParamStr);
        int result = 1;
        if (matcher.matches()) {
            // CPU cores
            int cores = 1;
            try {
                cores = Integer.parseInt(aCoresStr);
            } catch (Throwable t) {
                aLog.warn("can't parse cores number '" + aCoresStr + "' -> using default 1");
            }
            result = cores * (matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) : 1);

        } else {
            try {
                result = Integer.parseInt(aParamStr);
            } catch (Throwable t) {
                aLog.warn("can't parse eoms.worker.consumers-number[" + aParamStr + "] -> using default 1");
            }
        }

        if (result <= 0) {
            aLog.warn("eoms.worker.consumers-number should be greater than 0 -> using default 1");
            result = 1;
        }

        return result;
    }

    /**
     * Initializes the process language, loads configuration, logs the environment, starts the
     * worker threads and then blocks. The wait loop has no exit, so finally runs only when an
     * exception propagates out of startup.
     */
    public void start(@NotNull String aPropertiesFile, @NotNull String aLogName, @NotNull String aRCMLFile) {
        try {
            Log log = LogFactory.getLog(aLogName);
            try {
                ProcessLanguage.initialize();
            } catch (RCMLException e) {
                throw new RuntimeException(e);
            }
            // read properties from classpath
            Properties p = loadProperties(aPropertiesFile);
            // override conf options with system properties
            p.putAll(System.getProperties());

            String consumerName = p.getProperty("eoms.worker.name", "eoms-worker");
            String consumersProperty = p.getProperty("eoms.worker.consumers-number", "1").trim();
            // A non-numeric sleep-time makes parseLong throw and aborts start.
            long timeout = Long.parseLong(p.getProperty("eoms.worker.sleep-time", "1000"));
            List<CapabilitiesGroup> capabilityGroups = getConsumerCapabilitiesGroups(p);

            // With no eoms.process* entry no worker could advertise a capability, so startup stops
            // here.
            if (capabilityGroups.size() == 0) {
                throw new RuntimeException("consumer capabilities are not defined - makes no sense to request work");
            }

            // read build properties
            Properties v = loadProperties("com/welreren/oms/invoker/build.properties");
            String projectName = v.getProperty("project.name", "UNKNOWN");
            String releaseName = v.getProperty("release.name", "UNKNOWN");
            String buildNumber = v.getProperty("build.number", "0");
            Map<String, String> queryProperties = new HashMap<>();
            // Release and build are joined with a dot, e.g. release R5 and build 12 give "R5.12".
            queryProperties.put("eoms.worker.version", String.format("%s.%s", releaseName, buildNumber));
            Map<String, String> runtimeProps = new RuntimeInfoQuery(queryProperties).query();
            // get number of consumers
            int consumersNumber = getConsumersNumber(consumersProperty, runtimeProps.get("processors.count"), log);

            log.info("------------------- SYSTEM PROPERTIES -------------------");
            {
                Properties s = System.getProperties();
                // Only keys beginning with java. or os. (compared in lower case) are logged.
                for (Object next : s.keySet()) {
                    String key = next.toString().toLowerCase();
                    if (key.startsWith("java.") || key.startsWith("os.")) {
                        log.info(next + "=" + s.get(next));
                    }
                }
            }
            log.info("\n------------------ RUNTIME INFORMATION -------------------");
            {
                for (Map.Entry<String, String> e : runtimeProps.entrySet()) {
                    log.info(e.getKey() + ": " + e.getValue());
                }
            }
            log.info("\n------------------- START -------------------");
            log.info("worker-name: " + consumerName);
            log.info("worker-timeout: " + timeout);
            log.info("worker-capabilities: " + dumpConsumerCapabilitiesGroups(capabilityGroups));
            log.info("worker-threads: " + consumersNumber + (consumersProperty.startsWith("cpu-cores") ? " (" + consumersProperty + ")" : ""));
            log.info("worker service: " + workerService.getServiceUri());
            log.info("------------------- START -------------------");

            if (consumersNumber < 1) {
                throw new RuntimeException("worker-threads[" + consumersNumber + "] can't be less than 1");
            }

            List<AbstractWorker> consumers = new ArrayList<>();
            final AtomicInteger activeConsumers = new AtomicInteger(0);
            File rcmlFile;
            try {
                // The RCML resource must resolve to a file on disk; if Spring can't give it as a
                // File, the IOException becomes a RuntimeException and start aborts.
                rcmlFile = applicationContext.getResource("classpath:" + aRCMLFile).getFile();
            } catch (IOException e) {
                throw new RuntimeException(String.format("can't obtain RCML file '%s'", aRCMLFile), e);
            }
            // i is 0-based, but capability patterns are matched against i + 1, so patterns in the
            // properties count workers from 1. Only worker 0 is flagged as master.
            for (int i = 0; i < consumersNumber; i++) {
                // Each worker gets its own filtered and sorted capability list, but the profile
                // set is built from every group, so all workers carry the same profiles.
                AbstractWorker worker = new AbstractWorker( applicationContext,
                        aLogName, // log name
                        this.execParserMode, // exec parser mode
                        this.execShell, // exec shell
                        consumerName, // consumer name
                        i, // consumer index
                        consumersNumber, // consumer threads
                        projectName, // project name
                        releaseName, // release name
                        buildNumber, // build number
                        rcmlFile,    // RCML file
                        timeout,     // sleep time
                        getConsumerCapabilities(capabilityGroups, i), // worker capabilities
                        getProfiles(capabilityGroups), // worker profiles
                        i == 0, // master
                        this.workerMonitorService, // monitor service
                        this.workerService, // worker fetcher
                        this.resourceFetcherServiceFactory, // resource fetcher
                        this.keepAliveProcessService, // keep alive service
                        new AbstractWorker.ConsumerLifecycleListener() {
                            // Any worker may report a descriptor; the last call wins, and null
                            // stops job counting.
                            @Override
                            public void onDescriptorAllocated(@Nullable WorkerDescriptor aDescriptor) {
                                descriptor = aDescriptor;
                            }

                            @Override
                            public void onJobStarted() {
                                // Locking the counter keeps the increment and the descriptor
                                // update together, so concurrent starts and finishes reach the
                                // descriptor in the order the count changed.
                                synchronized (activeConsumers) {
                                    if (descriptor != null) {
                                        descriptor.setActiveConsumers(activeConsumers.incrementAndGet());
                                    }
                                }
                            }

                            @Override
                            public void onJobFinished() {
                                synchronized (activeConsumers) {
                                    if (descriptor != null) {
                                        descriptor.setActiveConsumers(activeConsumers.decrementAndGet());
                                    }
                                }
                            }
                        }
                );
                // Naming the thread with its hash code keeps threads of equally named workers
                // apart in logs.
                Thread t = new Thread(worker);
                t.setName(worker.getFullName() + '@' + t.hashCode());
                t.start();
                consumers.add(worker);
            }
            addShutdownHook(consumers);

            // Keeps the calling thread alive after startup; the process ends through the shutdown
            // hook, not by start returning.
            while (true) {
                Threads.sleepSilently(1000L);
            }
        } finally {
            applicationContext.close();
            ProcessLanguage.dispose();
        }
    }

    /**
     * On JVM shutdown, calls onShutdownHook on each worker in list order, then closes the Spring
     * context and disposes the process language.
     */
    private void addShutdownHook(@NotNull final List<AbstractWorker> aConsumers) {
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> {
                    for (AbstractWorker consumer : aConsumers) {
                        consumer.onShutdownHook();
                    }
                    WorkerFactory.this.applicationContext.close();
                    ProcessLanguage.dispose();
                })
        );
    }

    /**
     * Builds processId.processGroup strings from all groups, ignoring index patterns; duplicates
     * collapse, so two billing/batch groups give the single entry billing.batch.
     */
    @NotNull
    private static Set<String> getProfiles(@NotNull List<CapabilitiesGroup> aCapabilitiesGroups) {
        Set<String> result = new HashSet<>();
        for (CapabilitiesGroup group : aCapabilitiesGroups) {
            result.add(group.getProcessID() + '.' + group.getProcessGroup());
        }
        return result;
    }

    @NotNull
    private static String dumpConsumerCapabilitiesGroups(@NotNull List<CapabilitiesGroup> aCapabilitiesGroups) {
        StringBuilder sb = new StringBuilder();
        for (CapabilitiesGroup group : aCapabilitiesGroups) {
            sb.append(group.toString());
        }
        return sb.toString();
    }

    /**
     * Called by Spring before start; the cast throws ClassCastException unless the context is
     * configurable, which start needs in order to close it.
     */
    @Override
    public void setApplicationContext(@NotNull ApplicationContext aApplicationContext) throws BeansException {
        this.applicationContext = (ConfigurableApplicationContext) aApplicationContext;
    }

    /**
     * Each key starting with eoms.process and not ending in .group defines one group. Its value is
     * the process ID, the sibling .group key gives the process group (default *), and an optional
     * bracketed suffix gives the index pattern (default *). eoms.process.[1,3-4]=billing with
     * eoms.process.[1,3-4].group=batch yields pattern 1,3-4, ID billing, group batch. Order
     * follows the Properties key set, so it is not fixed.
     */
    @NotNull
    private static List<CapabilitiesGroup> getConsumerCapabilitiesGroups(@NotNull Properties aProperties) {
        List<CapabilitiesGroup> result = new ArrayList<>();
        String processKey = "eoms.process";
        String processGroupSuffix = ".group";

        // With no bracketed suffix group(1) is null, and the pattern becomes *.
        Pattern keyPattern = Pattern.compile(processKey + "[^.$]*(?:\\.\\[([^]]*)])?");

        for (Object keyObject : aProperties.keySet()) {
            String key = (String) keyObject;
            if (key.startsWith(processKey) && !key.endsWith(".group")) {
                String processId = aProperties.getProperty(key, "none").trim();
                String processGroup = aProperties.getProperty(key + ".group", "*").trim();
                Matcher matcher = keyPattern.matcher(key);
                if (matcher.find()) {
                    String groupId = matcher.group(1);
                    result.add(new CapabilitiesGroup(
                            groupId == null ? "*" : groupId,
                            processId,
                            processGroup
                    ));
                }
            }
        }

        return result;
    }

    /**
     * Keeps the groups whose pattern covers the 1-based worker number and sorts them by process
     * group, then process ID. This gives each worker a fixed order, even though the group order
     * from properties is not fixed.
     */
    @NotNull
    private static List<OMSWorkerCapability> getConsumerCapabilities(@NotNull List<CapabilitiesGroup> aCapabilitiesGroups, int aIndex) {
        List<OMSWorkerCapability> result = new ArrayList<>();

        for (CapabilitiesGroup group : aCapabilitiesGroups) {
            if (group.matchIndex(aIndex + 1)) {
                OMSWorkerCapability c = new OMSWorkerCapability(
                        group.getProcessID(),
                        group.getProcessGroup()
                );
                result.add(c);
            }
        }

        result.sort(new OMSWorkerCapabilityComparator());

        return result;
    }

    /**
     * One capability entry: an index pattern and the process ID and group it grants. The pattern
     * is split on commas and trimmed once, so "1, 3-4" becomes elements 1 and 3-4.
     */
    private static class CapabilitiesGroup {
        private final String pattern;
        private final List<String> elements;
        private final String processId;
        private final String processGroup;

        private CapabilitiesGroup(@NotNull String aPattern,
                @NotNull String aProcessId,
                @NotNull String aProcessGroup)
        {
            this.pattern = aPattern;
            this.processId = aProcessId;
            this.processGroup = aProcessGroup;
            elements = new ArrayList<>();
            for (StringTokenizer tokenizer = new StringTokenizer(aPattern, ","); tokenizer.hasMoreTokens(); ) {
                elements.add(tokenizer.nextToken().trim());
            }
        }

        /**
         * True if any element covers the 1-based index: * matches all, a-b matches a through b
         * inclusive, and a plain number matches itself. With elements 1 and 3-4, index 3 matches
         * and index 2 does not. Other elements are ignored, and a range whose start exceeds its
         * end never matches.
         */
        private boolean matchIndex(int aIndex) {
            Pattern rangePattern = Pattern.compile("(\\d+)-(\\d+)");

            for (String element : elements) {
                if ("*".equals(element)) {
                    return true;
                }
                Matcher matcher = rangePattern.matcher(element);
                try {
                    if (matcher.find() && Integer.parseInt(matcher.group(1)) <= aIndex && Integer.parseInt(matcher.group(2)) >= aIndex) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // skip
                }

                try {
                    int idx = Integer.parseInt(element);
                    if (idx == aIndex) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // skip
                }
            }

            return false;
        }

        @NotNull
        public String getProcessID() {
            return processId;
        }

        @NotNull
        public String getProcessGroup() {
            return processGroup;
        }

        @Override
        @NotNull
        public String toString() {
            // Renders as [pattern]:[id:group] with a trailing space, e.g. "[1,3-4]:[billing:batch]
            // ", so dumped groups stay separated.
            return "[" + pattern + "]:[" + getProcessID() + ':' + getProcessGroup() + "] ";
        }
    }

    /**
     * Orders by process group, then process ID, in case-sensitive String order.
     */
    private static class OMSWorkerCapabilityComparator implements Comparator<OMSWorkerCapability> {
        @Override
        public int compare(OMSWorkerCapability aFirst, OMSWorkerCapability aSecond) {
            int res = aFirst.getProcessGroup().compareTo(aSecond.getProcessGroup());
            return res != 0 ? res : aFirst.getProcessID().compareTo(aSecond.getProcessID());
        }
    }
}
