/*
 * Creates a process matcher bound to one work request and its work response.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;

public interface ProcessMatcherFactory {
   
   public ProcessMatcher getMatcher(WorkRequest aRequest, WorkResponse aResponse);

}
