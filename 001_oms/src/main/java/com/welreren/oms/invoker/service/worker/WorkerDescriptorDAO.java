/*
 * Storage contract for worker descriptors keyed by a long ID; RAMWorkerDescriptorDAO implements it
 * with an in-memory map.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.List;

public interface WorkerDescriptorDAO
{
  void insert(WorkerDescriptor aDescriptor) throws Exception;
  
  WorkerDescriptor selectByID(long aID) throws Exception;
  
  List<WorkerDescriptor> selectAll() throws Exception;
  
  void update(WorkerDescriptor aDescriptor) throws Exception;
  
  void delete(long aID) throws Exception;
}
