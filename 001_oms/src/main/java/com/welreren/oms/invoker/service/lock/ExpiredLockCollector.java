/*
 * Finds locks whose expiry has passed and deletes them through the lock service, one transaction
 * per lock. run first reads the IDs that are expired as of the current time, in a committed
 * transaction of its own. It then hands each ID to releaseExpired, which opens a fresh transaction
 * around LockService.releaseExpired. The transaction manager, DAO and service must be set before
 * run is called; start and stop only log.
 */
package com.welreren.oms.invoker.service.lock;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 *
 * Lock service clients are responsible for releasing obtained locks. If a
 * client procrastinates releasing the specified lock and the lock
 * expires, then the service collects such lock. This class implements
 * the logic responsible for collecting expired locks.
 *
 */

public class ExpiredLockCollector implements Runnable {

    /** log */
    private static final Log log = LogFactory.getLog("eoms.invoker.expired-lock-collector");

    /** transaction manager */
    private AbstractPlatformTransactionManager txManager;

    /** lock service */
    private LockService lockService;

    /** lock DAO */
    private LockDAO lockDAO;

    public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) { this.txManager = aTxManager; }

    public void setLockDAO(LockDAO aLockDAO) { this.lockDAO = aLockDAO; }

    public void setLockService(LockService aLockService) { this.lockService = aLockService; }

    public void start() {
        log.info("started");
    }

    public void stop() {
        log.info("stopped");
    }

    public void run() {
        try {
            // The ID list is read and committed before any release starts, so a lock deleted in
            // the meantime makes its release fail with an unknown-lock error, which is rolled back
            // quietly.
            Iterator<Long> it = selectExpired(new Date()).iterator();
            while (it.hasNext()) {
                releaseExpired(it.next());
            }
        } catch (Throwable t) {
            // Only selection errors land here, because each release catches its own failures, so
            // one bad lock does not stop the rest.
            log.error("can not collect exipred locks", t);
        }
    }

    private List<Long> selectExpired(Date aDate) throws Throwable {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // REQUIRES_NEW suspends any caller transaction, so this read commits or rolls back on its
        // own.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        def.setIsolationLevel(Isolation.SERIALIZABLE.value());
        def.setReadOnly(false);

        TransactionStatus status = txManager.getTransaction(def);

        try {
            List<Long> result = lockDAO.selectExpired(aDate);

            txManager.commit(status);

            return result;
        } catch (Throwable t) {
            txManager.rollback(status);

            // Rethrown after the rollback so that run logs the failure.
            throw t;
        }
    }

    private void releaseExpired(Long aID) {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        def.setIsolationLevel(Isolation.SERIALIZABLE.value());
        def.setReadOnly(false);

        TransactionStatus status = txManager.getTransaction(def);

        try {
            lockService.releaseExpired(aID);

            // Committing here is what lets the service's after-completion callback log the expiry
            // and notify listeners.
            txManager.commit(status);
        } catch (LockServiceException e) {
            // lock service failures are rolled back without logging
            txManager.rollback(status);
        } catch (Throwable t) {
            txManager.rollback(status);

            log.error("can not release expired lock", t);
        }
    }

}
