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

/**
 * Main factory class for Workers. Component is able to fork one ore more Workers and is able to control it's lifecycle.
 * It sets-up data structures that are stored across threads and obtains necessary resources.
 *
 */
public class WorkerFactory implements ApplicationContextAware {

    /**
     * Shared by the listeners of all workers; each allocation callback overwrites it. Job start
     * and finish events are only counted into it once it is set.
     */
    private volatile @Nullable WorkerDescriptor descriptor;

    /**
     * Set through setApplicationContext before start is called; the cast there requires a
     * configurable context.
     */
    private ConfigurableApplicationContext applicationContext;

    private final WorkerService workerService;

    private final WorkerMonitorService workerMonitorService;

    private final KeepAliveProcessService keepAliveProcessService;

    private final ResourceFetcherServiceFactory resourceFetcherServiceFactory;
    private final String execParserMode;
    private final String execShell;

    /**
     * Create a new instance and fill in all the dependencies. This method does not start all Worker threads.
     *
     * @param aWorkerService The service to connect to the worker tracker service.
     * @param aWorkerMonitorService The service to connect to the worker monitor service.
     * @param aResourceFetcherServiceFactory The factory producing factories for resource fetcher service.
     * @param aKeepAliveProcessService The service to perform keep-alive requests for events and jobs.
     * @param aExecParserMode The mode in which PF process exec plugin should behave.
     * @param aExecShell The shell that should be used to execute exec plugin tasks.
     */
    public WorkerFactory(@NotNull WorkerService aWorkerService,
                         @NotNull WorkerMonitorService aWorkerMonitorService,
                         @NotNull ResourceFetcherServiceFactory aResourceFetcherServiceFactory,
                         @NotNull KeepAliveProcessService aKeepAliveProcessService,
                         @NotNull String aExecParserMode,
                         @NotNull String aExecShell)
    {
        workerService = aWorkerService;
        workerMonitorService = aWorkerMonitorService;
        resourceFetcherServiceFactory = aResourceFetcherServiceFactory;
        keepAliveProcessService = aKeepAliveProcessService;
        execParserMode = aExecParserMode;
        execShell = aExecShell;
    }

    /**
     * Load properties from given resource name.
     *
     * @param aPropertiesFile The name of the resource
     *
     * @return Loaded properties, never null.
     */
    private static Properties loadProperties(@NotNull String aPropertiesFile) {
        Properties p = new Properties();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(aPropertiesFile)) {
            // A missing resource yields a null stream, which load rejects with a
            // NullPointerException rather than the wrapped IllegalStateException.
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Can't load properties %s", aPropertiesFile), e);
        }
        return p;
    }

    /**
     * Computes the number of Worker threads that should be started. Assumes coding aParamStr as defined in property 'eoms.worker.consumers-number'.
     *
     * @param aParamStr The properties as provided in configuration.
     * @param aCoresStr Number of available cores on the server, configured outside Java world.
     * @param aLog Log to write potential error messages to.
     *
     * @return The number of consumers to start.
     */
    private static int getConsumersNumber(@NotNull String aParamStr, @NotNull String aCoresStr, @NotNull Log aLog) {
        // Accepts either "cpu-cores" or "cpu-cores-xN" as the whole string, e.g. "cpu-cores-x2"
        // with 8 cores gives 16. Any other value is parsed as a plain number.
        String patternStr = "cpu-cores(?:-x(\\d+))?";
        Pattern coresPattern = Pattern.compile(patternStr);
        Matcher matcher = coresPattern.matcher(aParamStr);

        int result = 1;

        if (matcher.matches()) {
            int cores = 1;
            try {
                // aCoresStr may be null when the runtime query has no processor count; parseInt
                // then throws and 1 is used.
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

        // Zero or negative results from either branch fall back to 1.
        if (result <= 0) {
            aLog.warn("eoms.worker.consumers-number should be greater than 0 -> using default 1");
            result = 1;
        }

        return result;
    }

    /**
     * Starts the Worker. This method will create threads and not return.
     *
     * @param aPropertiesFile The name of a properties file, that configures the Worker.
     * @param aLogName The prefix that's used to store values in log file.
     * @param aRCMLFile The name of RCML file to use to change default behavior.
     */
    public void start(@NotNull String aPropertiesFile, @NotNull String aLogName, @NotNull String aRCMLFile) {
        try {
            Log log = LogFactory.getLog(aLogName);

            try {
                ProcessLanguage.initialize();
            } catch (RCMLException e) {
                throw new RuntimeException(e);
            }

            Properties p = loadProperties(aPropertiesFile);
            // System properties are added after the file, so a -D value overrides the same key
            // from the file.
            p.putAll(System.getProperties());

            String consumerName = p.getProperty("eoms.worker.name", "eoms-worker");
            String consumersProperty = p.getProperty("eoms.worker.consumers-number", "1").trim();
            // A non-numeric sleep time throws here and aborts start.
            long timeout = Long.parseLong(p.getProperty("eoms.worker.sleep-time", "1000"));

            List<CapabilitiesGroup> capabilityGroups = getConsumerCapabilitiesGroups(p);

            // Capabilities come from eoms.process* keys; without at least one the worker would
            // never receive work.
            if (capabilityGroups.size() == 0) {
                throw new RuntimeException("consumer capabilities are not defined - makes no sense to request work");
            }

            Properties v = loadProperties("com/welreren/oms/invoker/build.properties");

            String projectName = v.getProperty("project.name", "UNKNOWN");
            String releaseName = v.getProperty("release.name", "UNKNOWN");
            String buildNumber = v.getProperty("build.number", "0");

            Map<String, String> queryProperties = new HashMap<>();
            // Combines release and build, e.g. release "3.1" and build "42" give "3.1.42".
            queryProperties.put("eoms.worker.version", String.format("%s.%s", releaseName, buildNumber));

            final Map<String, String> runtimeProps = new RuntimeInfoQuery(queryProperties).query();

            final int consumersNumber = getConsumersNumber(consumersProperty, runtimeProps.get("processors.count"), log);

            log.info("------------------- SYSTEM PROPERTIES -------------------");

            Properties s = System.getProperties();
            for (Object next : s.keySet()) {
                // Keys are compared in lower case but logged as given.
                String key = next.toString().toLowerCase();
                if (key.startsWith("java.") || key.startsWith("os.")) {
                    log.info(next + "=" + s.get(next));
                }
            }

            log.info("\n------------------ RUNTIME INFORMATION -------------------");
            for (Map.Entry<String, String> e : runtimeProps.entrySet()) {
                log.info(e.getKey() + ": " + e.getValue());
            }

            log.info("\n------------------- START -------------------");
            log.info("worker-name: " + consumerName);
            log.info("worker-timeout: " + timeout);
            log.info("worker-capabilities: " + dumpConsumerCapabilitiesGroups(capabilityGroups));
            // The raw property is only appended for the cpu-cores form, e.g. "16 (cpu-cores-x2)".
            log.info("worker-threads: " + consumersNumber + (consumersProperty.startsWith("cpu-cores") ? " (" + consumersProperty + ")" : ""));
            log.info("worker service: " + workerService.getServiceUri());
            log.info("------------------- START -------------------");

            if (consumersNumber < 1) {
                throw new RuntimeException("worker-threads[" + consumersNumber + "] can't be less than 1");
            }

            List<AbstractWorker> consumers = new ArrayList<>();

            AtomicInteger activeConsumers = new AtomicInteger(0);

            final File rcmlFile;
            try {
                // getFile needs the RCML resource to resolve to a file on disk; otherwise an
                // IOException is thrown and start aborts.
                rcmlFile = applicationContext.getResource("classpath:" + aRCMLFile).getFile();
            } catch (IOException e) {
                throw new RuntimeException(String.format("can't obtain RCML file '%s'", aRCMLFile), e);
            }

            // Worker indices are 0-based here, while capability patterns are matched against index
            // + 1. Only worker 0 receives true for the first-worker flag.
            for (int i = 0; i < consumersNumber; ++i) {
                AbstractWorker worker = new AbstractWorker(applicationContext,
                                                           aLogName,
                                                           execParserMode,
                                                           execShell,
                                                           consumerName,
                                                           i,
                                                           consumersNumber,
                                                           projectName,
                                                           releaseName,
                                                           buildNumber,
                                                           rcmlFile,
                                                           timeout,
                                                           getConsumerCapabilities(capabilityGroups, i),
                                                           getProfiles(capabilityGroups),
                                                           i == 0,
                                                           workerMonitorService,
                                                           workerService,
                                                           resourceFetcherServiceFactory,
                                                           keepAliveProcessService,
                                                           new AbstractWorker.ConsumerLifecycleListener() {
                                                               @Override
                                                               public void onDescriptorAllocated(@Nullable WorkerDescriptor aDescriptor) {
                                                                   descriptor  = aDescriptor;
                                                               }

                                                               @Override
                                                               public void onJobStarted() {
                                                                   synchronized (activeConsumers) {
                                                                       WorkerDescriptor d = descriptor;
                                                                       if (d != null) {
                                                                           d.setActiveConsumers(activeConsumers.incrementAndGet());
                                                                       }
                                                                   }
                                                               }

                                                               @Override
                                                               public void onJobFinished() {
                                                                   synchronized (activeConsumers) {
                                                                       WorkerDescriptor d = descriptor;
                                                                       if (d != null) {
                                                                           d.setActiveConsumers(activeConsumers.decrementAndGet());
                                                                       }
                                                                   }
                                                               }
                                                           });

                Thread t = new Thread(worker);
                // The hash code suffix keeps thread names apart even if full names repeat.
                t.setName(worker.getFullName() + "@" + t.hashCode());
                t.start();

                consumers.add(worker);
            }

            // Registered only after every worker thread is running. Failures before this point are
            // cleaned up by the finally block instead.
            addShutdownHook(consumers);

            // Never returns normally, so the finally block below only runs when an exception
            // escapes from the setup above.
            while (true) {
                Threads.sleepSilently(1000);
            }

        } finally {
            applicationContext.close();
            ProcessLanguage.dispose();
        }
    }

    /**
     * Add shutdown hooks.
     * @param aConsumers The list of consumers to be shutdown.
     */
    private void addShutdownHook(@NotNull List<AbstractWorker> aConsumers) {
        // Every worker is notified before the application context is closed and ProcessLanguage is
        // disposed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (AbstractWorker consumer : aConsumers) {
                consumer.onShutdownHook();
            }
            applicationContext.close();
            ProcessLanguage.dispose();
        }));
    }

    /**
     * @return The list of profiles uses at this Worker setup.
     */
    private static @NotNull Set<String> getProfiles(@NotNull List<CapabilitiesGroup> aCapabilitiesGroups) {
        Set<String> result = new HashSet<>();
        for (CapabilitiesGroup group : aCapabilitiesGroups) {
            // Profile key is "processId.processGroup", e.g. "print.*"; the set drops duplicates
            // across groups.
            result.add(group.getProcessID() + '.' + group.getProcessGroup());
        }
        return result;
    }

    /**
     * Debug and log method to dump the capabilities.
     *
     * @return The list of capabilities as string.
     */
    private static @NotNull String dumpConsumerCapabilitiesGroups(@NotNull List<CapabilitiesGroup> aCapabilitiesGroups) {
        StringBuilder sb = new StringBuilder();
        for (CapabilitiesGroup group : aCapabilitiesGroups) {
            sb.append(group.toString());
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public void setApplicationContext(@NotNull ApplicationContext aApplicationContext) throws BeansException {
        this.applicationContext = (ConfigurableApplicationContext) aApplicationContext;
    }

    /**
     * Reads properties and creates the list of CapabilitiesGroups.
     *
     * @param aProperties Configuration properties.
     *
     * @return The list of capability groups, never null.
     */
    private static @NotNull List<CapabilitiesGroup> getConsumerCapabilitiesGroups(@NotNull Properties aProperties) {
        List<CapabilitiesGroup> result = new ArrayList<>();

        String processKey = "eoms.process";
        String processGroupSuffix = ".group";

        // A key such as "eoms.processA.[1-3,5]" yields the range list "1-3,5". A key without a
        // bracketed part yields no group, and "*" is used instead.
        Pattern keyPattern = Pattern.compile("eoms\\.process[^.$]*(?:\\.\\[([^]]*)])?");

        // Properties iterates in hash order, so groups come out in no fixed order;
        // getConsumerCapabilities sorts its result for that reason.
        for (Object keyObject : aProperties.keySet()) {
            String key = (String) keyObject;
            // Keys ending in ".group" only hold the process group for their base key, so they are
            // not groups of their own.
            if (key.startsWith(processKey) && !key.endsWith(processGroupSuffix)) {
                String processId = aProperties.getProperty(key, "none").trim();
                // Without a matching ".group" key the process group is "*".
                String processGroup = aProperties.getProperty(key + processGroupSuffix, "*").trim();
                Matcher matcher = keyPattern.matcher(key);
                if (matcher.find()) {
                    String groupId = matcher.group(1);
                    result.add(new CapabilitiesGroup(groupId == null ? "*": groupId, processId, processGroup));
                }
            }
        }

        return result;
    }

    /**
     * Extract the list of capabilities from properties for the current consumer index.
     * Complexity - linear: O(n).
     *
     * @param aCapabilitiesGroups List of all capability groups
     * @param aIndex The current index 
     *
     * @return The list of capabilities, never null.
     */
    private static @NotNull List<OMSWorkerCapability> getConsumerCapabilities(@NotNull List<CapabilitiesGroup> aCapabilitiesGroups, int aIndex) {

        List<OMSWorkerCapability> result = new ArrayList<>();

        for (CapabilitiesGroup group : aCapabilitiesGroups) {
            // Patterns are 1-based, so worker 0 matches pattern value 1.
            if (group.matchIndex(aIndex + 1)) {
                OMSWorkerCapability c = new OMSWorkerCapability(group.getProcessID(), group.getProcessGroup());
                result.add(c);
            }
        }

        // Sorting gives every worker the same capability order regardless of property iteration
        // order.
        result.sort(new OMSWorkerCapabilityComparator());

        return result;
    }

    /**
     * Simple comparator to sort capabilities by group and ID.
     */
    private static class OMSWorkerCapabilityComparator implements Comparator<OMSWorkerCapability> {
        public int compare(OMSWorkerCapability aFirst, OMSWorkerCapability aSecond) {
            // Orders by process group first and then by process ID.
            int res = aFirst.getProcessGroup().compareTo(aSecond.getProcessGroup());
            return (res != 0) ? res :  aFirst.getProcessID().compareTo(aSecond.getProcessID());
        }
    }

    /**
     * Internal helper class to store capability groups and their range pattern.
     * The range pattern is given by a pattern string, which is formatted like comma separated list of integer values and ranges (<start>-<end>).
     */
    private static class CapabilitiesGroup {
        private final String pattern;

        private final List<String> elements;

        private final String processId;

        private final String processGroup;

        /**
         * Create a new instance and pre-parse the pattern to be used during array range search.
         *
         * @param aPattern The pattern to match against.
         * @param aProcessId The process id.
         * @param aProcessGroup The process group.
         */
        private CapabilitiesGroup(@NotNull String aPattern, @NotNull String aProcessId, @NotNull String aProcessGroup) {
            this.pattern = aPattern;
            this.processId = aProcessId;
            this.processGroup = aProcessGroup;

            this.elements = new ArrayList<>();
            // StringTokenizer skips empty tokens, so "1,,3" gives ["1", "3"]. An empty pattern
            // gives no elements and matches no index.
            StringTokenizer tokenizer = new StringTokenizer(aPattern, ",");

            while (tokenizer.hasMoreTokens()) {
                elements.add(tokenizer.nextToken().trim());
            }
        }

        /**
         * Match a pattern against an integer value. The pattern uses ranges to specify one or more integer values.
         *
         * @param aIndex The index to match.
         *
         * @return TRUE if the integer value is covered by at least one of the ranges or if it's identical with one of the values.
         */
        private boolean matchIndex(int aIndex) {
            // "2-4" covers 2, 3 and 4, while a reversed range such as "4-2" covers nothing. find()
            // also accepts a range embedded in other text.
            Pattern rangePattern = Pattern.compile("(\\d+)-(\\d+)");

            for (String element : elements) {
                // A "*" anywhere in the list matches every index.
                if ("*".equals(element)) {
                    return true;
                }

                Matcher matcher = rangePattern.matcher(element);

                try {
                    // Numbers too large for int are ignored rather than failing the match.
                    if (matcher.find()) {
                        int start = Integer.parseInt(matcher.group(1));
                        int end = Integer.parseInt(matcher.group(2));

                        if (start <= aIndex && end >= aIndex) {
                            return true;
                        }
                    }
                } catch (NumberFormatException e) {
                    // ignored
                }

                try {
                    // A range element such as "2-4" fails to parse here and is skipped silently.
                    int i = Integer.parseInt(element);
                    if (i == aIndex) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
            return false;
        }

        /**
         * @return The process Id associated with these capabilities.
         */
        public @NotNull String getProcessID() {
            return processId;
        }

        /**
         * @return The process group id associated with this capability.
         */
        public @NotNull String getProcessGroup() {
            return processGroup;
        }

        /**
         * {@inheritDoc} 
         */
        @Override public @NotNull String toString() { 
            return "[" + pattern + "]:[" + getProcessID() + ":" + getProcessGroup() + "] ";
        }
    }
}
