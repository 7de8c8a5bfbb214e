/*
 * Narrow lock interface working with bare lock IDs; LockServiceImpl implements each method by
 * delegating to acqure, protract and release.
 */
package com.welreren.oms.invoker.service.lock;

/**
 *
 * The remote lock service interface.
 *
 */

public interface LockServiceRemote {

    Long acqureLock(String aResourceID, long aTime, int aMaxLocksNumber) throws LockServiceException;

    void protractLock(Long aTokenID, long aTime) throws LockServiceException;

    void releaseLock(Long aTokenID) throws LockServiceException;

}
