/*
 * Tests whether a date falls in the inclusive window that ends at a given date and reaches back a
 * given number of milliseconds; for example, delta 1000 and end 5000 accept 4000 through 5000.
 */
package com.welreren.oms.invoker.service.system;

import java.util.Date;

public class TimeFilter
{
  private final long startTime;
  private final long endTime;

  public TimeFilter(long aTimeDelta, Date aDate) {
    endTime = aDate.getTime();
    startTime = endTime - aTimeDelta;
  }

  public boolean apply(Date aDate) {
    long timestamp = aDate.getTime();
    return startTime <= timestamp && timestamp <= endTime;
  }

  public Date getStartTime() {
    return new Date(startTime);
  }

  public Date getEndTime() {
    return new Date(endTime);
  }
}
