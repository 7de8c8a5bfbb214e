/*
 * Orders processes by ascending ID. Both processes must have a non-null ID.
 */
package com.welreren.oms.invoker.service.process;

import java.util.Comparator;

public class ProcessComparatorByID 
      implements Comparator<Process> {

   @Override
   public int compare(Process aLeft, Process aRight) {
      return aLeft.getID().compareTo(aRight.getID());
   }

}
