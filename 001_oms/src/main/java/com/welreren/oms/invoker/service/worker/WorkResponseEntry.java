/*
 * Serializable holder pairing a Process with an int correlation ID; a new entry has a null process
 * and correlation ID 0 until the setters run.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.process.Process;

import java.io.Serializable;

public class WorkResponseEntry
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private Process process; 
  private int correlationID;
  
  public WorkResponseEntry()
  {
  }

  public int getCorrelationID()
  {
    return correlationID;
  }

  public void setCorrelationID(int aCorrelationID)
  {
    this.correlationID = aCorrelationID;
  }

  public Process getProcess()
  {
    return process;
  }

  public void setProcess(Process aProcess)
  {
    this.process = aProcess;
  }
}
