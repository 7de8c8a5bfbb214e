/*
 * Serves as both factory and matcher: the public constructor gives a bare factory, and getMatcher
 * builds a fresh instance holding one request and response. Matching goes to ProcessMatcherUtil
 * with the held request.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkerCapability;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultProcessMatcherFactory
      implements ProcessMatcher, ProcessMatcherFactory {

   private static final Log log =
         LogFactory.getLog("eoms.invoker.default-process-matcher");

   private WorkRequest request;

   private WorkResponse response;

   public DefaultProcessMatcherFactory() {
      super();
   }

   private DefaultProcessMatcherFactory(WorkRequest aRequest, WorkResponse aResponse) {
      super();
      request = aRequest;
      response = aResponse;
   }


   /**
    * Only instances from getMatcher hold a request and response, so match and canMatchMore work
    * only on those. On the bare factory they read null fields.
    */
   @Override
   public WorkerCapability match(Process aProcess) {
      return ProcessMatcherUtil.match(request, aProcess);
   }

   /**
    * Returns true only while the response has no entries, so any entry ends further matching.
    */
   @Override
   public boolean canMatchMore() {
      return response.getEntries().isEmpty();
   }

   @Override
   public ProcessMatcher getMatcher(WorkRequest aRequest, WorkResponse aResponse) {
      return new DefaultProcessMatcherFactory(aRequest, aResponse);
   }

}
