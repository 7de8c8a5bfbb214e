/*
 * Maps a process to a worker capability. canMatchMore tells whether further matches fit.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.worker.WorkerCapability;

public interface ProcessMatcher {
   
   public WorkerCapability match(Process aProcess);
   
   public boolean canMatchMore();

}
