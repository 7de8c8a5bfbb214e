/*
 * Pairs a worker descriptor with a process list in a plain bean. Both start null, and the list is
 * stored by reference, so the container reflects later changes made to it.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.process.Process;

import java.util.List;

/**
 * A worker descriptor together with the processes the worker runs.
 */
public class WorkerDescriptorContainer
{
  private WorkerDescriptor workerDescriptor;
  private List<Process> processes;

  public WorkerDescriptor getWorkerDescriptor() {
    return workerDescriptor;
  }

  public void setWorkerDescriptor(WorkerDescriptor aWorkerDescriptor) {
    workerDescriptor = aWorkerDescriptor;
  }

  public List<Process> getProcesses() {
    return processes;
  }

  public void setProcesses(List<Process> aProcesses) {
    processes = aProcesses;
  }
}
