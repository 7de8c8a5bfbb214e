/*
 * Collects and publishes a snapshot of the server's processing state. The snapshot holds counts of
 * scheduled, active and terminated processes from three DAOs, plus scheduled processes counted per
 * process name. start() must run before getSystemInfo or run(), since it creates the info they
 * read, and it subscribes to hold changes from SystemService. Each run() builds a fresh SystemInfo
 * outside the lock, swaps it in under the lock, then notifies a copy of the listener list.
 * getMonitorData adds the latest snapshot to active processes and to terminated processes since
 * its previous call, both grouped by worker.
 */
package com.welreren.oms.invoker.service.info;

import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessDAO;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.tomcat.SystemPropertiesHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemInfoServiceImpl implements SystemInfoService,
    SystemService.Listener {

  private static final Log log = LogFactory.getLog("eoms.invoker.system-info-service");
  /**
   * Accepts only dot-separated digit groups such as "1.8.0"; getJVMVersion trims suffixes before
   * testing.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+)*");
  /**
   * Page size for every paged DAO read below; each loop stops at the first empty page.
   */
  private static final int PROCESSES_LIMIT = 200;

  private static final String ID = "default";
  private static final String NODE = "default";

  private final ProcessDAO scheduledDAO, activeDAO, terminatedDAO;
  private final SystemService systemService;

  private final String database;
  private final String serverName;

  private final List<SystemInfoServiceListener> listeners;

  /**
   * Replaced as a whole by run() under the object lock, while getSystemInfo updates its on-hold
   * flag in place.
   */
  private SystemInfo info;
  /**
   * Null until the first successful run(); getMonitorData returns null while it stays null.
   */
  @Nullable
  private Date infoUpdated;

  /**
   * End of the last terminated-process interval handed out by getMonitorData;
   * loadAndGroupTerminated sets it back when its load fails.
   */
  private Date monitorDataUpdated;

  private String version;

  private Properties systemProperties;

  public SystemInfoServiceImpl(@NotNull ProcessDAO aScheduledDAO,
                               @NotNull ProcessDAO aActiveDAO,
                               @NotNull ProcessDAO aTerminatedDAO,
                               @NotNull SystemService aSystemService,
                               @NotNull String aDatabaseName,
                               @NotNull String aServerName) {
    scheduledDAO = aScheduledDAO;
    activeDAO = aActiveDAO;
    terminatedDAO = aTerminatedDAO;
    systemService = aSystemService;
    database = aDatabaseName;
    serverName = aServerName;
    listeners = new ArrayList<>();
    infoUpdated = null;
  }

  /**
   * @return - system properties, loaded once and cached
   */
  @NotNull
  @Override
  public Properties getProperties() {
    if(systemProperties == null)
      systemProperties = SystemPropertiesHelper.loadProperties();
    return systemProperties;
  }

  @Nullable
  private static String getJVMVersion(@NotNull Properties aProperties) {
    String jvmVersion = aProperties.getProperty("java.vm.version");
    if(jvmVersion == null)
      return null;

    // Cuts at the first underscore and then the first hyphen, so "1.8.0_292-b10" becomes "1.8.0";
    // a value such as "17.0.2+8" keeps its plus sign, fails the pattern and yields null.
    if(jvmVersion.contains("_"))
      jvmVersion = jvmVersion.substring(0, jvmVersion.indexOf("_"));
    if(jvmVersion.contains("-"))
      jvmVersion = jvmVersion.substring(0, jvmVersion.indexOf("-"));

    if(! VERSION_PATTERN.matcher(jvmVersion).matches())
      return null;

    return jvmVersion;
  }

  public void start() {
    info = new SystemInfo(ID, serverName, NODE, false);
    log.info("started version " + getVersion());
    log.info("server-name : " + serverName);
    log.info("database : " + database);

    log.info("system properties : ");
    final Properties s = System.getProperties();
    for(Object next : s.keySet()) {
      final String key = next.toString().toLowerCase();
      if (key.startsWith("java.") || key.startsWith("os.")) {
        log.info(next + "=" + s.get(next));
      }
    }
    log.info("");

    checkJVMVersion(s);
    checkJVMVendor(s);

    log.info("------------------- RUNTIME INFORMATION -------------------");

    final RuntimeInfoQuery query = new RuntimeInfoQuery();
    final RuntimeInfoQuery.VersionPropertiesLoader versionLoader = new RuntimeInfoQuery.VersionPropertiesLoader(
        "eoms.core.version", "com/welreren/oms/invoker/build.properties");
    query.withExtraProperties(versionLoader).query(log);

    log.info("-------------------");

    // Registered last, so hold notifications can only arrive once info exists.
    systemService.addListener(this);
  }

  public void stop() {
    systemService.removeListener(this);
    log.info("stopped");
  }

  @NotNull
  @Override
  public synchronized SystemInfo getSystemInfo() {
    // Mutates the shared snapshot in place, so every holder of it sees the new on-hold flag too.
    info.setOnHold(systemService.isProcessingOnHold());
    return info;
  }

  @Nullable
  @Override
  public synchronized SystemInfoMonitorData getMonitorData() {
    if(infoUpdated == null)
      return null;

    // The first call passes -1 as the interval start, and each call moves the end to now, so
    // consecutive calls ask for adjoining windows: -1 to T1, then T1 to T2.
    final long lastUpdatedTimestamp = (monitorDataUpdated == null) ? (-1) : monitorDataUpdated.getTime();
    // Must be stored before loadAndGroupTerminated runs, because that method reads this field as
    // the interval end.
    monitorDataUpdated = new Date();

    return new SystemInfoMonitorData(
        infoUpdated,
        info.getOnHold(),
        info.getProcesses(),
        info.getProcessesScheduled(),
        loadAndGroupActive(),
        loadAndGroupTerminated(lastUpdatedTimestamp)
    );
  }

  /**
   * Failures are logged and replaced by aDefaultValue, so a count of 0 may also mean the DAO could
   * not be queried.
   */
  private static long getCount(ProcessDAO aDAO, long aDefaultValue) {
    try {
      return aDAO.count();
    } catch(Exception e) {
      log.warn("can not get items count: " + e.getMessage());
      return aDefaultValue;
    }
  }

  @NotNull
  private static List<Process> loadProcesses(@NotNull ProcessDAO aDAO, int aOffset, int aRecordsNumber) {
    try {
      return aDAO.load(aOffset, aRecordsNumber);
    } catch(Throwable t) {
      log.warn("can not load items: " + t.getMessage());
      return new ArrayList<>();
    }
  }

  @NotNull
  private Map<ProcessStatus, Long> getStatusCounts() {
    final Map<ProcessStatus, Long> result = new HashMap<>();
    result.put(ProcessStatus.SCHEDULED, getCount(scheduledDAO, 0L));
    result.put(ProcessStatus.ACTIVE, getCount(activeDAO, 0L));
    result.put(ProcessStatus.TERMINATED, getCount(terminatedDAO, 0L));
    return result;
  }

  @Override
  public void processingHoldUpdated(boolean aIsOnHold) {
    try {
      final SystemInfo systemInfo = getSystemInfo();
      final List<SystemInfoServiceListener> snapshot;
      synchronized(this) {
        snapshot = new ArrayList<>(listeners);
      }
      for(SystemInfoServiceListener listener : snapshot) {
        listener.updated(systemInfo);
      }
    } catch(Throwable t) {
      log.error("can't update system-info status", t);
    }
  }

  public void run() {
    try {
      final SystemInfo i;
      synchronized(this) {
        // Only identity fields are read under the lock; the DAO queries below run unlocked so
        // getSystemInfo is not blocked meanwhile.
        i = new SystemInfo(info.getID(), info.getName(), info.getNode(), systemService.isProcessingOnHold());
      }

      i.setProcesses(getStatusCounts());
      i.setProcessesScheduled(loadAndGroupScheduled());

      final List<SystemInfoServiceListener> snapshot;
      synchronized(this) {
        // Snapshot, timestamp and listener copy change together, so getMonitorData never pairs a
        // new info with an old infoUpdated.
        info = i;
        infoUpdated = new Date();
        snapshot = new ArrayList<>(listeners);
      }

      for(SystemInfoServiceListener listener : snapshot) {
        listener.updated(i);
      }

      log.debug("systemInfo updated");
    } catch(Throwable t) {
      log.error("can not reload system-info", t);
    }
  }

  @NotNull
  private String getVersion() {
    if(version == null)
      version = readVersion();
    return version;
  }

  @NotNull
  @Override
  public SystemVersion getSystemVersion() throws SystemInfoServiceException {
    final SystemVersion v = new SystemVersion();
    v.setVendor("WelrerenProject GmbH");
    v.setVersion(getVersion());
    v.setProperties(System.getProperties());
    return v;
  }

  @NotNull
  @Override
  public EOMSServerDescriptor getServerDescriptor() {
    final EOMSServerDescriptor result = new EOMSServerDescriptor();
    result.setName(serverName);
    result.setVersion(getVersion());
    result.setDatabase(database);

    final Properties p = new Properties();
    final Properties s = System.getProperties();
    for(Object next : s.keySet()) {
      final String key = next.toString().toLowerCase();
      if (key.startsWith("sun.") || key.startsWith("user.") || key.startsWith("java.") || key.startsWith("os.")) {
        p.put(next, s.get(next));
      }
    }
    result.setProperties(p);

    return result;
  }

  @NotNull
  private Map<Long, SystemInfoMonitorData.WorkerConsumersGroupData> loadAndGroupActive() {
    final int limit = PROCESSES_LIMIT;
    try {
      Map<Long, WorkerConsumersGroup> groupsByWorkerIDs = new HashMap<>();
      int offset = 0;

      // Pages at offsets 0, 200, 400 and so on; 450 active processes give pages of 200, 200 and
      // 50, and a fourth read at offset 600 returns empty and ends the loop.
      List<Process> processes = loadProcesses(activeDAO, offset, limit);
      offset += limit;
      while(processes.size() > 0) {
        addProcessesToConsumerGroups(processes, groupsByWorkerIDs);

        processes = loadProcesses(activeDAO, offset, limit);
        offset += limit;
      }

      return groupsToGroupsData(groupsByWorkerIDs);
    } catch(Throwable t) {
      // Any failure yields an empty map instead of an exception, without logging.
      return new HashMap<>();
    }
  }

  @NotNull
  private Map<Long, SystemInfoMonitorData.WorkerConsumersGroupData> loadAndGroupTerminated(long aTimestamp) {
    final int limit = PROCESSES_LIMIT;
    try {
      Map<Long, WorkerConsumersGroup> groupsByWorkerIDs = new HashMap<>();

      // The window end is the timestamp getMonitorData has just stored.
      final long endTimestamp = monitorDataUpdated.getTime();

      int offset = 0;
      // Unlike the other loaders this calls the DAO directly, so an exception reaches the catch
      // below instead of silently ending the loop.
      List<Process> processes = terminatedDAO.selectForTimeInterval(ProcessStatus.TERMINATED, aTimestamp, endTimestamp, offset, limit);
      offset += limit;
      while(processes.size() > 0) {
        addProcessesToConsumerGroups(processes, groupsByWorkerIDs);

        processes = terminatedDAO.selectForTimeInterval(ProcessStatus.TERMINATED, aTimestamp, endTimestamp, offset, limit);
        offset += limit;
      }

      return groupsToGroupsData(groupsByWorkerIDs);
    } catch(Throwable t) {
      log.warn("can not load terminated items: " + t.getMessage());
      // The interval start is restored so the next call covers this interval again.
      monitorDataUpdated = (aTimestamp < 0) ? null : new Date(aTimestamp);
      return new HashMap<>();
    }
  }

  @NotNull
  private Map<String, Long> loadAndGroupScheduled() {
    final int limit = PROCESSES_LIMIT;
    try {
      Map<String, Long> result = new HashMap<>();

      int offset = 0;
      List<Process> processes = loadProcesses(scheduledDAO, offset, limit);
      offset += limit;
      while(processes.size() > 0) {
        for(Process p : processes) {
          // Processes are counted by their "eoms.process" property, and one without it is counted
          // under a null key; names A, A, B give {A=2, B=1}.
          final String processName = (String) p.getProperties().get("eoms.process");

          Long scheduled = result.get(processName);
          result.put(processName, 1L + ((scheduled == null) ? 0L : scheduled));
        }
        processes = loadProcesses(scheduledDAO, offset, limit);
        offset += limit;
      }
      return result;
    } catch(Throwable t) {
      return new HashMap<>();
    }
  }

  @Override
  public synchronized void addListener(@NotNull SystemInfoServiceListener aListener) {
    // A listener already present by equals is not added again, so it is notified once per update.
    if(! listeners.contains(aListener))
      listeners.add(aListener);
  }

  @Override
  public synchronized void removeListener(@NotNull SystemInfoServiceListener aListener) {
    listeners.remove(aListener);
  }

  private static void addProcessesToConsumerGroups(@NotNull List<Process> aProcesses,
                                                   @NotNull Map<Long, WorkerConsumersGroup> aConsumerGroups) {

    for(Process process : aProcesses) {
      // Groups by worker id; worker 7 with processes for consumers 1, 1 and 2 ends with consumers
      // {1, 2} and a counter of 3.
      final long workerId = process.getWorker();

      WorkerConsumersGroup g = aConsumerGroups.get(workerId);
      if(g == null)
        g = new WorkerConsumersGroup();

      g.registerConsumerForWorker(process.getConsumerID());
      aConsumerGroups.put(workerId, g);
    }
  }

  @NotNull
  private static Map<Long, SystemInfoMonitorData.WorkerConsumersGroupData> groupsToGroupsData(@NotNull Map<Long, WorkerConsumersGroup> aConsumerGroups) {
    final Map<Long, SystemInfoMonitorData.WorkerConsumersGroupData> result = new HashMap<>();
    for(Map.Entry<Long, WorkerConsumersGroup> entry : aConsumerGroups.entrySet()) {
      result.put(entry.getKey(), entry.getValue().getData());
    }
    return result;
  }

  /**
   * Per-worker accumulator holding a set of distinct consumer ids and a counter raised once per
   * registered process.
   */
  private static class WorkerConsumersGroup {
    public Set<Long> consumers = new HashSet<>();
    public long workersCount = 0L;

    public void registerConsumerForWorker(long aConsumerId) {
      workersCount++;
      consumers.add(aConsumerId);
    }

    @NotNull
    public SystemInfoMonitorData.WorkerConsumersGroupData getData() {
      return new SystemInfoMonitorData.WorkerConsumersGroupData(consumers, workersCount);
    }
  }

  private static void checkJVMVersion(@NotNull Properties aProperties) {
    final String jvmVersion = getJVMVersion(aProperties);
    if(jvmVersion == null) {
      log.warn("cannot analyze jvm-version");
    } else {
      // Below the minimum only an error is logged; startup continues.
      if (new EOMSVersionComparator().compare(jvmVersion, "1.6.0") < 0)
        log.error("detected too low jvm-version[" + jvmVersion + "]");
    }
  }

  private static void checkJVMVendor(@NotNull Properties aProperties) {
    final String jvmVendor = aProperties.getProperty("java.vm.vendor");
    if(jvmVendor == null)
      log.warn("no jvm-vendor found");
    else if (!jvmVendor.startsWith("Sun") && !jvmVendor.startsWith("Oracle") && !jvmVendor.startsWith("Amazon"))
      log.error("detected possibly incompatible jvm-vendor[" + jvmVendor + "]");
  }

  @NotNull
  private static synchronized String readVersion() {
    try(BufferedReader br = new BufferedReader(new InputStreamReader(
      Objects.requireNonNull(SystemInfoServiceImpl.class.getResourceAsStream("/com/welreren/oms/invoker/build.properties")))))
    {
      final Properties p = new Properties();
      p.load(br);
      // Missing keys fall back to defaults, giving "1.0.dev" when both are absent; release "3.2"
      // with build "15" gives "3.2.15".
      return p.getProperty("release.name", "1.0") + "." + p.getProperty("build.number", "dev");
    } catch(Exception e) {
      log.warn("can't parse version", e);
      return "[can't parse]";
    }
  }

}
