/*
 * Callback interface with one method per process lifecycle event: scheduled, activated, updated
 * and terminated.
 */
package com.welreren.oms.invoker.service.process;

public interface ProcessListener {

   public void processScheduled(Process aProcess);
   
   public void processActivated(Process aProcess);
   
   public void processUpdated(Process aProcess);
   
   public void processTerminated(Process aProcess);
   
}
