package com.welreren.oms.invoker.service.process;

/**
 * Checked failure of a ProcessService call, carrying a message or a cause.
 */
public class ProcessServiceException extends Exception {

   private static final long serialVersionUID = 1L;

   public ProcessServiceException(String aMessage) {
      super(aMessage);
   }

   public ProcessServiceException(Throwable aThrowable) {
      super(aThrowable);
   }
}
