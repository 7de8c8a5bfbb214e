/*
 * Stores locks through LockDAO and reports committed changes to registered listeners. Every public
 * method runs under the class-level SERIALIZABLE, REQUIRED transaction, which rolls back on
 * LockServiceException or runtime errors. Acquire, protract, release and expiry release each write
 * through the DAO. Each then registers an after-completion callback that logs and notifies
 * listeners only if the transaction committed, so listeners never hear of a change that was rolled
 * back. The remote-facing methods at the end delegate to the local ones. Lock IDs come from
 * SystemDAO.next, and the transaction manager and both DAOs must be set before use.
 */
package com.welreren.oms.invoker.service.lock;

import com.welreren.oms.invoker.exception.NullArgumentException;
import com.welreren.oms.invoker.service.system.SystemDAO;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 *
 * The implementation of the lock service.
 *
 * Acquiring a lock:
 * <ol>
 * <li>obtain exclusive priviledge on the lock table
 * <li>count the existing locks for the resource and fail if the maximum
 * number of locks is reached
 * <li>insert a new lock
 * </ol>
 * Listeners are notified only after the transaction has been committed.
 *
 */

@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = {
        LockServiceException.class, RuntimeException.class })
public class LockServiceImpl implements LockService, LockServiceRemote {

    /** log */
    private Log log = LogFactory.getLog("eoms.invoker.lock-service");

    /** transaction manager */
    private AbstractPlatformTransactionManager txManager;

    /** lock DAO */
    private LockDAO lockDAO;

    /** system DAO */
    private SystemDAO systemDAO;

    // Always throws; under the class-level rollbackFor, the transaction opened for the call is
    // rolled back.
    public void throwException() throws LockServiceException {
        throw new LockServiceException("test exception");
    }

    /** list of listeners */
    private List<LockListener> listeners = new CopyOnWriteArrayList<LockListener>();

    public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
        this.txManager = aTxManager;
    }

    // The copy-on-write list lets callbacks iterate over a snapshot while listeners are added or
    // removed; the same listener added twice is notified twice.
    public void addLockListener(LockListener aListener) {
        listeners.add(aListener);
    }

    public void removeLockListener(LockListener aListener) {
        listeners.remove(aListener);
    }

    public void setLockDAO(LockDAO aDAO) {
        lockDAO = aDAO;
    }

    public void setSystemDAO(SystemDAO aSystemDAO) {
        systemDAO = aSystemDAO;
    }

    // A null resource ID is rejected before any DAO call, outside the try, so it is not wrapped in
    // a LockServiceException.
    public LockToken acqure(String aResourceID, long aMilliSeconds, int aMaxLocksNumber) throws LockServiceException {
        if (aResourceID == null)
            throw new NullArgumentException("resource-id");

        // LockServiceException subclasses such as MaxLocksNumberReachedException pass through
        // unchanged; any other failure is wrapped, and either kind triggers rollback.
        try {
            // Taken before counting so that the count and the insert below both happen while the
            // exclusive lock is held within this transaction.
            lockDAO.getExclusiveLock();

            int n = lockDAO.count(aResourceID);
            // With a cap of 2, an existing count of 2 fails here, while a count of 1 proceeds and
            // the insert brings it to 2.
            if (n >= aMaxLocksNumber) {
                throw new MaxLocksNumberReachedException(aResourceID, aMaxLocksNumber);
            }

            // create a new lock
            Date created = new Date();
            // Expiry is the creation time plus the timeout: a lock created at 1000 ms with a 5000
            // ms timeout expires at 6000 ms.
            Date expires = new Date(created.getTime() + aMilliSeconds);
            long id = systemDAO.next();

            lockDAO.insert(id, aResourceID, created, expires);

            final LockToken token = new LockToken();
            token.setCreated(created);
            token.setExpires(expires);
            token.setID(id);
            token.setResourceID(aResourceID);

            // The mode is set on the shared manager before the check, so synchronization is active
            // only inside a real transaction; without one, the lock is still stored but nothing is
            // logged or notified.
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);

            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        // Rolled-back or unknown outcomes return early, so listeners only see
                        // locks that actually persisted.
                        if (aStatus != STATUS_COMMITTED)
                            return;

                        // log
                        log.info("lock acqured: " + token.getID());

                        for (LockListener listener : listeners) {
                            listener.lockAcqured(token);
                        }
                    }
                });
            }

            return token;
        } catch (LockServiceException e) {
            // propagate upwards
            throw e;
        } catch (Throwable t) {
            // fail
            throw new LockServiceException("can not acqure lock", t);
        }
    }

    public LockToken protract(Long aTokenID, long aMilliSeconds) throws LockServiceException {
        if (aTokenID == null)
            throw new NullArgumentException("token-id");

        try {
            // A missing row raises UnknownLockException, which passes through the catch unchanged.
            LockToken token = lockDAO.select(aTokenID);
            if (token == null)
                throw new UnknownLockException(aTokenID);

            // The new expiry counts from now, not from the old expiry: a call at 5000 ms with 3000
            // ms sets 8000 ms even if the lock was due at 9000 ms.
            Date expires = new Date(System.currentTimeMillis() + aMilliSeconds);
            token.setExpires(expires);

            // Only the expiry is written; the creation time and resource stay as loaded.
            lockDAO.updateExpires(token.getID(), token.getExpires());

            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);

            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus != STATUS_COMMITTED)
                            return;

                        // log
                        log.info("lock protracted: " + token.getID());

                        // Listeners get the same token object that is returned to the caller,
                        // carrying the new expiry.
                        for (LockListener listener : listeners) {
                            listener.lockProtracted(token);
                        }
                    }
                });
            }

            return token;
        } catch (LockServiceException e) {
            // propagate upwards
            throw e;
        } catch (Throwable t) {
            // fail
            throw new LockServiceException("can not protract lock: " + aTokenID, t);
        }
    }

    public void release(Long aTokenID) throws LockServiceException {
        if (aTokenID == null)
            throw new NullArgumentException("token-id");

        try {
            // Loaded before the delete so the callback can still report the token after its row is
            // gone.
            final LockToken token = lockDAO.select(aTokenID);
            if (token == null)
                throw new UnknownLockException(aTokenID);

            lockDAO.delete(aTokenID);

            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);

            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus != STATUS_COMMITTED)
                            return;

                        // log
                        log.info("lock released: " + token.getID());

                        for (LockListener listener : listeners) {
                            listener.lockReleased(token);
                        }
                    }
                });
            }
        } catch (LockServiceException e) {
            // propagate upwards
            throw e;
        } catch (Throwable t) {
            // fail
            throw new LockServiceException("can not release lock", t);
        }
    }

    // There is no null or existence check here: whatever select returns is passed back unchanged,
    // and only DAO failures are wrapped.
    public LockToken get(Long aTokenID) throws LockServiceException {
        try {
            return lockDAO.select(aTokenID);
        } catch (Throwable t) {
            throw new LockServiceException("can not load lock", t);
        }
    }

    // Same steps as release, but it logs the lock as expired and fires lockExpired; the expiry
    // time itself is not checked here, so callers decide which IDs are expired.
    public void releaseExpired(Long aTokenID) throws LockServiceException {
        if (aTokenID == null)
            throw new NullArgumentException("token-id");

        try {
            final LockToken token = lockDAO.select(aTokenID);
            if (token == null)
                throw new UnknownLockException(aTokenID);

            lockDAO.delete(aTokenID);

            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);

            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus != STATUS_COMMITTED)
                            return;

                        // log
                        log.info("lock expired: " + token.getID());

                        for (LockListener listener : listeners) {
                            listener.lockExpired(token);
                        }
                    }
                });
            }

        } catch (LockServiceException e) {
            // propagate upwards
            throw e;
        } catch (Throwable t) {
            // fail
            throw new LockServiceException("can not release expired lock", t);
        }
    }

    // Returns only the numeric ID, which a remote caller later passes back to protractLock or
    // releaseLock.
    public Long acqureLock(String aResourceID, long aTime, int aMaxLocksNumber) throws LockServiceException {
        return acqure(aResourceID, aTime, aMaxLocksNumber).getID();
    }

    public void protractLock(Long aTokenID, long aTime) throws LockServiceException {
        protract(aTokenID, aTime);
    }

    public void releaseLock(Long aTokenID) throws LockServiceException {
        release(aTokenID);
    }

}
