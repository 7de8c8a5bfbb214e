/*
 * Adds to the process DAO a lookup of the processes held by one worker.
 */
package com.welreren.oms.invoker.service.process;

import java.util.List;

public interface ActiveProcessDAO 
      extends ProcessDAO {

   public abstract List<Process> selectByWorker(long aWorker) throws Exception;

}
