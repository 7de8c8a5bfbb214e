/*
 * Callbacks the lock service fires after a committed acquire, protract, release or expiry release.
 */
package com.welreren.oms.invoker.service.lock;

/**
 *
 * Lock service listener.
 *
 */

public interface LockListener {

    void lockAcqured(LockToken aToken);

    void lockProtracted(LockToken aToken);

    void lockReleased(LockToken aToken);

    void lockExpired(LockToken aToken);

}
