/*
 * Keeps worker descriptors in a HashMap keyed by descriptor ID, implementing WorkerDescriptorDAO.
 * Insert throws a RuntimeException for an ID already present and update throws one for an ID not
 * present. Delete of a missing ID does nothing, and selectByID returns null for it.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RAMWorkerDescriptorDAO
  implements WorkerDescriptorDAO
{
  private Map<Long, WorkerDescriptor> map;

  public RAMWorkerDescriptorDAO()
  {
    map = new HashMap<>();
  }

  public void insert(WorkerDescriptor aDescriptor) throws Exception
  {
    if (map.containsKey(aDescriptor.getID()))
      throw new RuntimeException("double entry[" + aDescriptor.getID() + "]");
    map.put(aDescriptor.getID(), aDescriptor);
  }

  public WorkerDescriptor selectByID(long aID)
  {
    return map.get(aID);
  }

  public List<WorkerDescriptor> selectAll() throws Exception
  {
    // Each call builds a new list, so unregistering descriptors while iterating it does not
    // disturb the iteration.
    return new ArrayList<>(map.values());
  }

  public void update(WorkerDescriptor aDescriptor) throws Exception
  {
    if (!map.containsKey(aDescriptor.getID()))
      throw new RuntimeException("unknown entry[" + aDescriptor.getID() + "]");
    map.put(aDescriptor.getID(), aDescriptor);
  }

  public void delete(long aID) throws Exception
  {
    map.remove(aID);
  }
}
