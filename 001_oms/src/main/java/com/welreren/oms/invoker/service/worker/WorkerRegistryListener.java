package com.welreren.oms.invoker.service.worker;

/**
 * Told of every worker descriptor the registry registers, updates or unregisters.
 */
public interface WorkerRegistryListener
{
  void workerRegistered(WorkerDescriptor aDescriptor);

  void workerUpdated(WorkerDescriptor aDescriptor);

  void workerUnregistered(WorkerDescriptor aDescriptor);
}
