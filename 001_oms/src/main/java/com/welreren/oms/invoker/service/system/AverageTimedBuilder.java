package com.welreren.oms.invoker.service.system;

import java.util.Date;

/**
 * Collects samples taken at given dates and writes their averages into a target sample.
 */
public interface AverageTimedBuilder<T> {
  boolean update(T aData, Date aSamplingDate);

  void setAverages(T aData);
}
