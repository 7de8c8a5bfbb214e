/*
 * Takes periodic snapshots of system state and keeps a bounded history of them. Each run call asks
 * SystemInfoService for data and merges it with process-pool, worker, process, database-latency
 * and heap figures. It fills in averages over the buffered earlier snapshots, then appends the
 * item to the buffer, notifies listeners, writes it as compact XML through a log4j logger and
 * publishes it as the latest snapshot. start must come before run, and processesReset clears the
 * history and the monitors' state before taking a fresh snapshot.
 */
package com.welreren.oms.invoker.service.system;

import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemInfoServiceException;
import com.welreren.oms.invoker.service.info.monitoring.ProcessesMonitor;
import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.welreren.oms.invoker.service.info.monitoring.WorkersMonitor;
import com.welreren.oms.invoker.service.process.ProcessServiceListener;
import com.welreren.oms.invoker.service.process.pool.ProcessPool;
import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;
import com.welreren.oms.invoker.service.rest.ProcessPoolMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.ProcessesMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.SystemInfoMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.SystemMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.WorkersMonitorDataConverter;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerRegistryException;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import io.reactivex.annotations.NonNull;

import java.io.File;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.collections4.queue.SynchronizedQueue;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemMonitorServiceImpl implements SystemMonitorService, ProcessServiceListener
{
  private static final Log log = LogFactory.getLog("eoms.invoker.system-monitor-service");

  /**
   * Capacity of the history ring: 60 * 24 = 1440 snapshots; CircularFifoQueue drops the oldest
   * entry when one more is added to a full queue.
   */
  private static final int BUFFER_SIZE = 60 * 24;

  /**
   * Set up in the constructor with converters and aliases, then used only to marshal snapshots for
   * the history log.
   */
  private final XStream xStream;

  private final ProcessPool processPool;
  private final SystemInfoService systemInfoService;
  private final SystemDAO systemDAO;
  private final WorkerRegistry workerRegistry;

  /**
   * History lines go through this log4j logger; the File below is only handed out by
   * getMonitorDataHistoryFile and is not written by this class.
   */
  private final Logger monitorWriter;
  private final File monitorHistoryFile;

  private final DecimalFormat df;

  /**
   * Copy-on-write, so run can iterate without a lock while addListener and removeListener change
   * the list, and a change during notification does not disturb the loop in progress.
   */
  private final List<Listener> listeners;
  private final SynchronizedQueue<SystemMonitorData> buffer;

  /**
   * Replaced by start and processesReset; collectData dereferences both, so they must exist before
   * run is called.
   */
  private WorkersMonitor workersMonitor;
  private ProcessesMonitor processesMonitor;

  /**
   * Read and written only under this object's monitor; stays null until the first run that gets
   * non-null system info and completes.
   */
  @Nullable private SystemMonitorData lastSnapshot;

  public SystemMonitorServiceImpl(@NotNull ProcessPool aProcessPool, @NotNull SystemInfoService aSystemInfoService, @NotNull SystemDAO aSystemDAO, @NotNull WorkerRegistry aWorkerRegistry, @NotNull String aMonitorDataHistoryLoggerName, @NotNull String aMonitorDataHistoryFilePath)
  {
    this.processPool = aProcessPool;
    this.systemInfoService = aSystemInfoService;
    this.systemDAO = aSystemDAO;
    this.workerRegistry = aWorkerRegistry;

    this.monitorHistoryFile = new File(aMonitorDataHistoryFilePath);
    this.monitorWriter = Logger.getLogger(aMonitorDataHistoryLoggerName);

    this.listeners = new CopyOnWriteArrayList<>();

    // The US locale and the pattern #.#### give a dot decimal separator, no grouping and at most
    // four fraction digits, so 1500000 formats as 1500000.
    this.df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    this.df.applyPattern("#.####");

    // The wrapper locks each single call, but iteration is not covered, which is why
    // updateAverages holds the buffer's monitor while looping.
    this.buffer = SynchronizedQueue.synchronizedQueue(new CircularFifoQueue<>(BUFFER_SIZE));

    this.xStream = XStreamFactory.createSerializer();

    // Aliases set the XML element names, so a snapshot is written as systemMonitorData; worker and
    // process data get converters but no alias here.
    this.xStream.registerConverter(new ProcessPoolMonitorDataConverter());
    this.xStream.alias("processPool", ProcessPoolMonitorData.class);

    this.xStream.registerConverter(new SystemInfoMonitorDataConverter());
    this.xStream.alias("systemInfo", SystemInfoMonitorData.class);

    this.xStream.registerConverter(new WorkersMonitorDataConverter());

    this.xStream.registerConverter(new ProcessesMonitorDataConverter());

    this.xStream.registerConverter(new SystemMonitorDataConverter());
    this.xStream.alias("systemMonitorData", SystemMonitorData.class);
  }

  public void start()
  {
    this.workersMonitor = new WorkersMonitor();
    this.processesMonitor = new ProcessesMonitor();

    log.info("service started");

    // Takes a first snapshot immediately, so getMonitorData has a value right after start unless
    // system info was null or the run failed.
    this.run();
  }

  public void stop()
  {
    log.info("service stopped");
  }

  public void run()
  {
    try {
      SystemInfoMonitorData systemMonitorData = systemInfoService.getMonitorData();
      // No data means this cycle is skipped entirely: no buffer entry, no notifications, no
      // history line, and lastSnapshot keeps its previous value.
      if (systemMonitorData == null)
        return;

      SystemMonitorData nextItem = collectData(systemMonitorData); // generator

      // Averages are computed before the item joins the buffer, so the builder sees the buffered
      // items plus the new one exactly once.
      updateAverages(buffer, nextItem);

      buffer.add(nextItem); // publisher

      for (Listener listener : listeners)
        listener.onDataUpdated(nextItem); // subscribers

      appendToTheHistoryFile(nextItem);

      synchronized (this) {
        lastSnapshot = nextItem;
      }
    }
    catch (Throwable e) {
      log.error("can not update system monitor", e);
    }
  }

  private void appendToTheHistoryFile(@NotNull SystemMonitorData item)
  {
    try {
      StringWriter buffer = new StringWriter();
      // CompactWriter emits the XML without indentation or line breaks, so each snapshot takes a
      // single log line.
      this.xStream.marshal(item, new CompactWriter(buffer));
      this.monitorWriter.info(buffer.toString());
    }
    catch (Throwable t) {
      // A marshalling or logging failure is logged here and does not stop run from publishing the
      // snapshot.
      log.error("can not update monitor's state", t);
    }
  }


  /**
   * Feeds every buffered item and then aData, each with its creation time, into
   * SystemMonitorData's average builder and writes the resulting averages into aData; with an
   * empty buffer only aData itself contributes.
   */
  private static void updateAverages(@NotNull SynchronizedQueue<SystemMonitorData> aBuffer, @NotNull SystemMonitorData aData)
  {
    AverageTimedBuilder<SystemMonitorData> dataBuilder = SystemMonitorData.getAverageBuilder();

    synchronized (aBuffer) {
      for (SystemMonitorData data : aBuffer)
        dataBuilder.update(data, data.created);
    }
    dataBuilder.update(aData, aData.created);
    dataBuilder.setAverages(aData);
  }

  @NotNull
  private SystemMonitorData collectData(@NotNull SystemInfoMonitorData aSystemInfoData)
  {
    SystemMonitorData result = new SystemMonitorData();

    result.eomsVersion = getEOMSVersion();

    result.processPoolData = this.processPool.getMonitorData();

    result.systemInfo = aSystemInfoData;

    // A registry failure falls back to an empty worker list, so both monitors still produce data
    // for this snapshot.
    List<WorkerDescriptor> workers;
    try {
      workers = this.workerRegistry.getAll();
    }
    catch (WorkerRegistryException e) {
      workers = new ArrayList<>();
    }

    result.workersData = this.workersMonitor.getMonitorData(
      workers,
      result.systemInfo.activeProcesses,
      result.systemInfo.terminatedInLastInterval
    );

    result.processesData = this.processesMonitor.getMonitorData(
      result.systemInfo.processes,
      result.systemInfo.terminatedInLastInterval.size(),
      result.systemInfo.processesScheduled,
      workers
    );

    result.databaseResponseTime = getDatabaseResponse();

    // Current heap size, maximum allowed heap and free space within the current heap, in bytes as
    // reported by Runtime.
    result.heapCurrent = Runtime.getRuntime().totalMemory();
    result.heapMax = Runtime.getRuntime().maxMemory();
    result.heapFree = Runtime.getRuntime().freeMemory();

    return result;
  }

  @NotNull
  private String getDatabaseResponse()
  {
    try {
      long start = System.nanoTime();
      this.systemDAO.interval();
      return df.format(System.nanoTime() - start);
    }
    catch(Throwable t) {
      return "timeout";
    }
  }

  @NotNull
  private String getEOMSVersion()
  {
    try {
      return this.systemInfoService.getSystemVersion().getVersion();
    }
    catch (SystemInfoServiceException e) {
      return "unknown";
    }
  }

  @Override
  @Nullable
  public synchronized SystemMonitorData getMonitorData()
  {
    return lastSnapshot;
  }

  @Override
  @NotNull
  public File getMonitorDataHistoryFile()
  {
    return this.monitorHistoryFile;
  }

  @Override
  public synchronized void processesReset()
  {
    log.info("service reset started");
    this.buffer.clear();
    this.workersMonitor = new WorkersMonitor();
    this.processesMonitor = new ProcessesMonitor();
    this.run();
    log.info("service reset completed");
  }

  @Override
  public synchronized void addListener(@NonNull SystemMonitorService.Listener aListener)
  {
    // Duplicates are ignored, so each registered listener is notified once per run.
    if (!listeners.contains(aListener))
      listeners.add(aListener);
  }

  @Override
  public synchronized void removeListener(@NonNull SystemMonitorService.Listener aListener)
  {
    listeners.remove(aListener);
  }


}
