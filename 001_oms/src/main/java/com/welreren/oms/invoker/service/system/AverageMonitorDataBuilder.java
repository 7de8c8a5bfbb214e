package com.welreren.oms.invoker.service.system;

import java.util.Date;

/**
 * Base of the monitor average builders. Samples are counted back from the start date into three
 * windows: min (the last 5 minutes), mid (the last hour) and max (the last 24 hours, the
 * monitor's whole buffer).
 */
public abstract class AverageMonitorDataBuilder<T> implements AverageTimedBuilder<T> {
  public static final long MIN_INTERVAL = 5 * 60 * 1000L;
  public static final long MID_INTERVAL = 60 * 60 * 1000L;
  public static final long MAX_INTERVAL = 24 * 60 * 60 * 1000L;

  /** The narrowest window that holds all the samples seen, i.e. how far back the averages reach. */
  public enum Range { MIN, MID, MAX }

  private final Date startDate;
  private Date oldestDate;

  protected T lastSnapshot;

  public AverageMonitorDataBuilder(Date aStartDate) {
    startDate = aStartDate;
  }

  public Date getStartDate() {
    return startDate;
  }

  protected boolean checkMinAvg(Date aSamplingDate) {
    return check(aSamplingDate, MIN_INTERVAL);
  }

  protected boolean checkMidAvg(Date aSamplingDate) {
    return check(aSamplingDate, MID_INTERVAL);
  }

  protected boolean checkMaxAvg(Date aSamplingDate) {
    return check(aSamplingDate, MAX_INTERVAL);
  }

  private boolean check(Date aSamplingDate, long aInterval) {
    if (oldestDate == null || aSamplingDate.before(oldestDate))
      oldestDate = aSamplingDate;
    return startDate.getTime() - aSamplingDate.getTime() <= aInterval;
  }

  public Range getRange() {
    long span = oldestDate == null ? 0 : startDate.getTime() - oldestDate.getTime();
    return span <= MIN_INTERVAL ? Range.MIN : (span <= MID_INTERVAL ? Range.MID : Range.MAX);
  }

  /** Running average of long samples. */
  public static class LongBuilder {
    private long sum;
    private long count;

    public void update(long aValue) {
      sum += aValue;
      count++;
    }

    public double getAverageWithDefault(double aDefault) {
      return count == 0 ? aDefault : (double) sum / count;
    }

    public double getAverageWithDefault() {
      return getAverageWithDefault(0.0);
    }
  }

  /** Running average of double samples. */
  public static class DoubleBuilder {
    private double sum;
    private long count;

    public void update(double aValue) {
      sum += aValue;
      count++;
    }

    public double getAverageWithDefault(double aDefault) {
      return count == 0 ? aDefault : sum / count;
    }
  }
}
