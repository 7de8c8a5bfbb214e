/*
 * Counts served and non-served work requests. Start zeroes both counters, and each reset method
 * reads a counter and zeroes it, so a call returns the count since the previous reset or start.
 * The request and response arguments are not used.
 */
package com.welreren.oms.invoker.service.worker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkRequestMonitor 
{
  private static final Log log = LogFactory.getLog("eoms.invoker.work-request-monitor");
  private long served;
  private long nonServed;
  
  public WorkRequestMonitor()
  {
  }
  
  public void start() throws Exception
  {
    served = 0;
    nonServed = 0;
    log.info("started");
  }
  
  public void stop()
  {
    log.info("stopped");
  }

  public void onServedRequest(WorkRequest aRequest, WorkResponse aResponse)
  {
    served++;
  }
  
  public void onNonServedRequest(WorkRequest aRequest, WorkResponse aResponse)
  {
    nonServed++;
  }
  
  public long resetServedRequestStatistic()
  {
    long n = served;
    served = 0;
    return n;
  }
  
  public long resetNonServedRequestStatistic()
  {
    long n = nonServed;
    nonServed = 0;
    return n;
  }
}
