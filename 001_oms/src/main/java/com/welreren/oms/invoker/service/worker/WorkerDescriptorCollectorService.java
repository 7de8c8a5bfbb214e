/*
 * Unregisters worker descriptors whose last update is older than the expire time; setRegistry and
 * setExpireTime must be called before run, and start and stop only log. Each run is one pass: it
 * fetches all descriptors from the registry and unregisters the expired ones one at a time.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkerDescriptorCollectorService 
  implements Runnable
{
  private static Log log = LogFactory.getLog("eoms.invoker.workerdescriptor-collector");
  
  private long expireTime;
  private WorkerRegistry registry;
  
  public WorkerDescriptorCollectorService()
  {
  }

  public void start() throws Exception
  {
    log.info("started: expire-time[" + expireTime + "]");
  }
  
  public void stop()
  {
    log.info("stopped");
  }

  @Override
  public void run()
  {
    try {
      List<WorkerDescriptor> descriptors = registry.getAll();
      for (WorkerDescriptor desc : descriptors) {
        try {
          // Expiry is the updated time plus expireTime, in milliseconds. A descriptor updated at
          // 10,000 with expireTime 5,000 expires after 15,000, so a run at 15,001 unregisters it.
          Date expireDate = new Date(desc.getUpdated().getTime() + expireTime);
          if (expireDate.getTime() < System.currentTimeMillis()) {
            log.info("worker descriptor expired[" + desc.getID() + "] -> try to unregister");
            registry.unregister(desc.getID());
          }
        } catch (Exception e) {
          log.warn("couldn't remove expired worker descriptor[" + desc.getID() + "]", e);
        }
      }
    } catch (Exception e) {
      log.warn("couldn't remove expired worker descriptors", e);
    }
  }
  
  public void setExpireTime(long aExpireTime)
  {
    this.expireTime = aExpireTime;
  }
  
  public void setRegistry(WorkerRegistry aRegistry)
  {
    this.registry = aRegistry;
  }
}
