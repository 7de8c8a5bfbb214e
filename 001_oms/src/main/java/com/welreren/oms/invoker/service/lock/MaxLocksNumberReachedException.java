package com.welreren.oms.invoker.service.lock;

/**
 *
 * This exception is thrown when maximum number of locks a resource (BO in particular)
 * can obtain is reached.
 *
 */

public class MaxLocksNumberReachedException extends LockServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * For resource "r1" and maximum 2 the message reads "reached the max locks number[2] for the
     * resource[r1]".
     */
    public MaxLocksNumberReachedException(String aResourceID, int aMaxLocksNumber) {
        super("reached the max locks number[" + aMaxLocksNumber + "] for the resource[" + aResourceID + "]");
    }
}
