/*
 * Manages the lifecycle of worker descriptors over a WorkerDescriptorDAO and tells registered
 * listeners about each registration, update and unregistration. setDao and setSystemService must
 * be called, and start must run before any other call, because start creates the listener list.
 * Every operation that reads or changes descriptors or listeners is synchronized on the instance,
 * so DAO access and listener notification happen one call at a time. Checked DAO failures are
 * wrapped in a WorkerRegistryException that carries the original message and cause.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.system.SystemService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkerRegistryImpl 
  implements WorkerRegistry
{
  private static Log log = LogFactory.getLog("eoms.invoker.worker-registry");
  
  private WorkerDescriptorDAO dao;
  private SystemService systemService;
  /**
   * Null until start runs, so addListener or any notifying call made before start throws a
   * NullPointerException.
   */
  private List<WorkerRegistryListener> listeners;
  
  public WorkerRegistryImpl()
  {
  }
  
  public void start() throws Exception
  {
    log.info("started");

    // A second start replaces the list and drops listeners added earlier, leaving only the logging
    // listener below.
    listeners = new ArrayList<>(); 
    addListener(new WorkerRegistryListener()
      {   
        public void workerRegistered(WorkerDescriptor aDescriptor) 
        { 
          log.info("worker descriptor created[" + aDescriptor + "]");
        }
  
        public void workerUpdated(WorkerDescriptor aDescriptor) 
        {
          log.debug("worker descriptor updated[" + aDescriptor + "]"); 
        }  
      
        public void workerUnregistered(WorkerDescriptor aDescriptor) 
        { 
          log.info("worker descriptor unregistered[" + aDescriptor.getID() + "]");
        }  
      });
  }
  
  public void stop()
  {
    log.info("stopped");
  }
  
  /**
   * Whatever ID, dates and status the caller set are overwritten. The ID comes from
   * systemService.next(), and the created and updated dates are two separate Date objects.
   */
  public synchronized WorkerDescriptor register(WorkerDescriptor aDescriptor) throws WorkerRegistryException
  {
    try {
      aDescriptor.setID(systemService.next());
      aDescriptor.setCreated(new Date());
      aDescriptor.setUpdated(new Date());
      aDescriptor.setStatus(WorkerDescriptor.Status.RUNNING);
      // The insert comes before notification, so listeners only see descriptors the DAO accepted.
      // A duplicate ID rejected by the in-memory DAO reaches the caller as a
      // WorkerRegistryException.
      dao.insert(aDescriptor);
      
      for (WorkerRegistryListener listener : listeners)
        listener.workerRegistered(aDescriptor);
      
      return aDescriptor;
    } catch (WorkerRegistryException e) {
      throw e;
    } catch (Exception e) {
      throw new WorkerRegistryException(e.getMessage(), e);
    }
  }
  
  public synchronized WorkerDescriptor update(long aID, Properties aProperties) throws WorkerRegistryException
  {
    try {
      WorkerDescriptor desc;
      if ((desc = dao.selectByID(aID)) == null)
        throw new WorkerRegistryException("no such worker descriptor registered[" + aID + "]");
      // Refreshing the updated time is what keeps a worker from expiring in
      // WorkerDescriptorCollectorService. A null aProperties refreshes only the time.
      desc.setUpdated(new Date());
      // putAll merges the properties: existing {a=1, b=2} plus {b=3} gives {a=1, b=3}. Keys that
      // are absent from aProperties stay as they are.
      if (aProperties != null)
        desc.getProperties().putAll(aProperties);
      
      dao.update(desc);
      
      for (WorkerRegistryListener listener : listeners)
        listener.workerUpdated(desc);
      
      return desc;
    } catch (WorkerRegistryException e) {
      throw e;
    } catch (Exception e) {
      throw new WorkerRegistryException(e.getMessage(), e);
    }
  }
  
  public synchronized void unregister(long aID) throws WorkerRegistryException
  {
    try
    {
      WorkerDescriptor desc;
      // An unknown ID is a silent no-op with no notification. The lookup comes before delete so
      // listeners still receive the removed descriptor.
      if ((desc = dao.selectByID(aID)) != null) {
        dao.delete(aID);
        
        for (WorkerRegistryListener listener : listeners)
            listener.workerUnregistered(desc);
      }
    } catch (WorkerRegistryException e) {
      throw e;
    } catch (Exception e) {
      throw new WorkerRegistryException(e.getMessage(), e);
    }
  }
  
  public synchronized WorkerDescriptor getByID(long aID) throws WorkerRegistryException
  {
    try {
      return dao.selectByID(aID);
    } catch (WorkerRegistryException e) {
      throw e;
    } catch (Exception e) {
      throw new WorkerRegistryException(e.getMessage(), e);
    }
  }
  
  public synchronized List<WorkerDescriptor> getAll() throws WorkerRegistryException
  {
    try {
      List<WorkerDescriptor> list = new ArrayList<>();
      // A null or empty result from the DAO yields an empty list, so callers never receive null.
      List<WorkerDescriptor> selectedList = dao.selectAll();
      if (selectedList != null && selectedList.size() > 0)
        list.addAll(selectedList);
      
      return list;
    } catch (WorkerRegistryException e) {
      throw e;
    } catch (Exception e) {
      throw new WorkerRegistryException(e.getMessage(), e);
    }
  }
  
  public void setDao(WorkerDescriptorDAO aDAO)
  {
    this.dao = aDAO;
  }

  public void setSystemService(SystemService aSystemService)
  {
    this.systemService = aSystemService;
  }

  @Override
  public synchronized void addListener(WorkerRegistryListener aListener)
  {
    // Duplicates, judged by equals, are ignored, so a listener is notified only once per event.
    if (! listeners.contains(aListener))
      listeners.add(aListener);
  }

  @Override
  public synchronized void removeListener(WorkerRegistryListener aListener)
  {
    // Removing a listener that is not registered does nothing.
    if (hasListener(aListener))
      listeners.remove(aListener);
  }

  @Override
  public synchronized boolean hasListener(WorkerRegistryListener aListener)
  {
    return listeners.contains(aListener);
  }
}
