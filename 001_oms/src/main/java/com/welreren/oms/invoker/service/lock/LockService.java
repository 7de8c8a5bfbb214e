package com.welreren.oms.invoker.service.lock;

/**
 *
 * Lock service is used to deny parallel processing of a specified resource by
 * concurrent processes (e.g., OMS agents, cluster nodes).
 *
 * <p>The resources whose usage may be controlled by the lock service are expected to be expressed via IDs.
 *
 */

public interface LockService {

    /**
     * LockServiceImpl always throws from this and changes nothing. Because LockServiceException is
     * among its rollback exceptions, a surrounding transaction is rolled back. In that
     * implementation, release and releaseExpired differ only in the event sent to listeners and
     * the log line. Neither one checks the lock's expiry time.
     */
    public void throwException() throws LockServiceException;

    /**
     * Acquires a lock for the given resource and sets the specified lock timeout.
     * If lock timesout, it is discarded.
     *
     * @param aResourceID resource identifier
     * @param aMilliSeconds lock timeout
     * @param aMaxLocksNumber maximum number of locks a resource can get
     * @return lock token
     * @throws LockServiceException
     */
    LockToken acqure(String aResourceID, long aMilliSeconds, int aMaxLocksNumber) throws LockServiceException;

    /**
     * Forced lock release.
     *
     * @param aTokenID lock ID
     * @exception LockServiceException
     */
    void release(Long aTokenID) throws LockServiceException;

    /**
     * Forced releasing of the expired lock.
     *
     * @param aTokenID lock ID
     * @exception LockServiceException
     */
    void releaseExpired(Long aTokenID) throws LockServiceException;

    /**
     * Prolongs the specified lock.
     *
     * @param aTokenID lock ID
     * @param aMilliSeconds lock timeout
     * @return lock token
     *
     * @exception LockServiceException
     */
    LockToken protract(Long aTokenID, long aMilliSeconds) throws LockServiceException;

    /**
     * Returns lock token by the specified ID.
     *
     * @param aTokenID token ID
     * @return token information or null if none
     * @throws LockServiceException
     */
    LockToken get(Long aTokenID) throws LockServiceException;

    /**
     * Registers a listener.
     *
     * @param aListener a listener
     */
    void addLockListener(LockListener aListener);

    /**
     * De-registers a listener.
     *
     * @param aListener a listener
     */
    void removeLockListener(LockListener aListener);

}
