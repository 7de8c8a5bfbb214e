/*
 * Terminates active processes that hold a lock which has just expired. After start registers it
 * with the lock service, each expiry event starts a thread that pages through the active processes
 * and collects those with a resource carrying the expired lock's ID. It then terminates them one
 * at a time through the process service. Every page load and every termination runs in a new
 * transaction of its own. stop unregisters the listener, and the other lock events are ignored.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.lock.LockListener;
import com.welreren.oms.invoker.service.lock.LockService;
import com.welreren.oms.invoker.service.lock.LockToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ExpiredLockProcessCollector 
      implements LockListener {

   private static final Log log = 
         LogFactory.getLog("eoms.invoker.expired-lock-process-collector");

   private AbstractPlatformTransactionManager txManager;
   
   private LockService lockService;
   
   private ActiveProcessDAO activeDAO;
   
   private ProcessService processService;
   
   /**
    * All four collaborators must be set first: start needs the lock service, and an expiry event
    * needs the rest.
    */
   public void start() {
      lockService.addLockListener(this);
      log.info("started");
   }
   
   public void stop() {
      lockService.removeLockListener(this);
      log.info("stopped");
   }
   
   public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
      this.txManager = aTxManager;
   }
   
   public void setLockService(LockService aService) {
      this.lockService = aService;
   }
   
   public void setActiveDAO(ActiveProcessDAO aActiveDAO) {
      this.activeDAO = aActiveDAO;
   }
   
   public void setProcessService(ProcessService aProcessService) {
      this.processService = aProcessService;
   }

   /**
    * Invoked when the lock is expired.
    * 
    * @param aToken
    *           a lock token
    */
   @Override
   public void lockExpired(final LockToken aToken) {
      // Hands off at once, so the caller does not wait for the scan or the terminations.
      doCheckAssync(aToken);
   }

   @Override
   public void lockAcqured(LockToken aToken) {
   }

   @Override
   public void lockReleased(LockToken aToken) {
   }

   @Override
   public void lockProtracted(LockToken aToken) {
   }


   /**
    * Checks processes related to the lock in separate thread.
    * 
    * @param aToken
    *           a lock token
    */
   public void doCheckAssync(final LockToken aToken) {
      // Each event gets a new, unpooled thread. doCheck catches every Throwable, so the thread
      // ends after logging.
      new Thread(new Runnable() {
         public void run() {
            doCheck(aToken);
         }
      }).start();
   }

   /**
    * Checks processes related to the lock.
    * 
    * @param aToken
    *           a lock token
    */
   public void doCheck(LockToken aToken) {
      try {
         Map msg = new HashMap();
         // Passed to terminate as the process properties, recording the expired token as the
         // reason.
         msg.put("system-message", "process killed by the system. reason: lock expired " + aToken);
         int i = 0;
         int n = 50;
         List<Process> processes;
         List<Process> toKill = new ArrayList<Process>();
         // Offsets step by 50 until a page comes back empty: with 120 active processes, loads
         // start at 0, 50, 100 and 150, and the last is empty. All pages are read before any kill,
         // so terminations cannot shift the offsets.
         while (!(processes = load(i, n)).isEmpty()) {
            Iterator<Process> it = processes.iterator();
            while (it.hasNext()) {
               Process p = it.next();
               if (hasLock(p, aToken)) {
                  toKill.add(p);
               }
            }
            i+=n;
         }
         // Each kill handles its own errors, so one failing process does not stop the rest.
         Iterator<Process> killIt = toKill.iterator();
         while (killIt.hasNext()) {
            kill(killIt.next(), msg, aToken);
         }
      } catch (Throwable t) {
         log.error("can not handle lock-expired event: " + aToken, t);
      }
   }

   /**
    * Stops at the first resource whose lock ID equals the token ID. A process with an empty
    * resource list gives false.
    */
   private boolean hasLock(Process aProcess, LockToken aToken) {
      boolean result = false;
      Iterator<ProcessResource> it = aProcess.getResources().iterator();
      while (it.hasNext() && !result) {
         ProcessResource next = it.next();
         result = next.getLockID().equals(aToken.getID());
      }
      return result;
   }

   private List<Process> load(int aOffset, int aNumber) throws Throwable {
      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      // Each page commits in its own transaction before the next is read, so the pages together
      // are not one consistent snapshot.
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
      def.setReadOnly(false);
      TransactionStatus status = txManager.getTransaction(def);
      try {
         List<Process> result = activeDAO.load(aOffset, aNumber);
         txManager.commit(status);
         return result;
      } catch (Throwable t) {
         // The rethrown failure reaches doCheck, which logs it and ends the whole check before any
         // kill.
         txManager.rollback(status);
         throw t;
      }
   }

   private void kill(Process aProcess, Map aProperties, LockToken aToken) {
      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
      def.setReadOnly(false);
      TransactionStatus status = txManager.getTransaction(def);
      try {
         processService.terminate(aProcess.getID().longValue(), aProperties);
         log.info("process killed by the system: " + aProcess.getID() + "  reason: lock expired " + aToken);
         txManager.commit(status);
      } catch (ProcessServiceException e) {
         txManager.rollback(status);
         log.warn("can not kill process: " + aProcess.getID() + ". reason: " + e.getMessage());
      } catch (Throwable t) {
         txManager.rollback(status);
         log.error("can not kill process: " + aProcess.getID(), t);
      }
   }
}
