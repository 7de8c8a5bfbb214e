/*
 * RxJava predicate that passes a process when its decimal ID contains the query ID as text; for
 * example, query 12 matches 3125.
 */
package com.welreren.oms.invoker.service.process;

import io.reactivex.functions.Predicate;

public class ProcessSearchFilteringQuery
      extends ProcessSearchQuery
      implements Predicate<Process> {

   private static final long serialVersionUID = 1L;

   @Override
   public boolean test(Process aProcess) throws Exception {
      return String.valueOf(aProcess.getID()).contains(String.valueOf(getID()));
   }


}
