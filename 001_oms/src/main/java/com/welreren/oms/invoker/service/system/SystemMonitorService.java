package com.welreren.oms.invoker.service.system;

import java.io.File;

/**
 * Periodic samples of the whole system with their averages, and the file of their history.
 */
public interface SystemMonitorService {
  /** The last sample, or null before the first one. */
  SystemMonitorData getMonitorData();

  File getMonitorDataHistoryFile();

  void addListener(Listener aListener);

  void removeListener(Listener aListener);

  /**
   * Told of every new sample.
   */
  interface Listener {
    void onDataUpdated(SystemMonitorData aData);
  }
}
