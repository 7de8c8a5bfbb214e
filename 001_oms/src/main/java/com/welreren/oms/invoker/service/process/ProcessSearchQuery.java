/*
 * Serializable search criterion holding a single process ID. Left unset, the ID is 0.
 */
package com.welreren.oms.invoker.service.process;

import java.io.Serializable;

public class ProcessSearchQuery 
          implements Serializable {

   private static final long serialVersionUID = 1L;
   
   private long id;

   public long getID() {
      return id;
   }

   public void setID(long aID) {
      this.id = aID;
   }
   
}
