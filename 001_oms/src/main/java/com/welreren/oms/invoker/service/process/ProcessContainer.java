/*
 * Wraps one process in a holder whose reference is fixed at construction.
 */
package com.welreren.oms.invoker.service.process;

public class ProcessContainer {
   
   private final Process process;
   
   public ProcessContainer(Process aProcess) {
      super();
      this.process = aProcess;
   }
   
   public Process getProcess() {
      return process;
   }

}
