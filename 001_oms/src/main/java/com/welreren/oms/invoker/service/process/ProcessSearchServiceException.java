/*
 * Checked exception for process search failures. It is built from a message, a cause or both, and
 * ProcessSearchServiceImpl wraps lower-level errors in it.
 */
package com.welreren.oms.invoker.service.process;

public class ProcessSearchServiceException extends Exception {

   private static final long serialVersionUID = 1L;
   
   public ProcessSearchServiceException(String aMessage) {
      super(aMessage);
   }

   public ProcessSearchServiceException(Throwable aThrowable) {
      super(aThrowable);
   }

   public ProcessSearchServiceException(String aMessage, Throwable aThrowable) {
      super(aMessage, aThrowable);
   }

}
