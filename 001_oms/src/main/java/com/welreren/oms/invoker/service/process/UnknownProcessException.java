package com.welreren.oms.invoker.service.process;

/**
 * No process with the given ID is known in the expected state.
 */
public class UnknownProcessException extends ProcessServiceException {

   private static final long serialVersionUID = 1L;

   public UnknownProcessException(long aID) {
      super("unknown process: " + aID);
   }
}
