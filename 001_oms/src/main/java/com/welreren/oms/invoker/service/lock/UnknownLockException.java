/*
 * Signals a lock ID or token with no stored row; protract, release and releaseExpired throw it.
 */
package com.welreren.oms.invoker.service.lock;

public class UnknownLockException extends LockServiceException {

    private static final long serialVersionUID = 1L;

    public UnknownLockException(LockToken aToken) {
        super("unknown lock: " + aToken);
    }

    public UnknownLockException(Long aTokenID) {
        super("unknown lock: " + aTokenID);
    }

}
