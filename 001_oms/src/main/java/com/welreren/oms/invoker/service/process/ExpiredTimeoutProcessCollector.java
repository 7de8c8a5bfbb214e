/*
 * Terminates active processes whose expiry time has passed, each time run is invoked. run reads
 * the current time once and pages through the active processes, loading each page in a separate
 * new transaction. It collects the expired ones, then terminates each in its own transaction with
 * a fixed system-message property. start and stop only log, so nothing in this class invokes run.
 */
package com.welreren.oms.invoker.service.process;

import java.util.ArrayList;
import java.util.Date;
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

public class ExpiredTimeoutProcessCollector 
      implements Runnable {

   private static final Log log = 
         LogFactory.getLog("eoms.invoker.expired-timeout-process-collector");

   private AbstractPlatformTransactionManager txManager;

   private ActiveProcessDAO activeDAO;
   
   private ProcessService processService;
   
   public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
      this.txManager = aTxManager;
   }

   public void setActiveDAO(ActiveProcessDAO aActiveDAO) {
      this.activeDAO = aActiveDAO;
   }
   
   public void setProcessService(ProcessService aProcessService) {
      this.processService = aProcessService;
   }
   
   public void start() {
      log.info("started");
   }

   public void stop() {
      log.info("stopped");
   }

   
   /**
    * Kills active processes that have expired.
    */
   public void run() {
      try {
         // Read once, so every process in this run is compared against the same instant, however
         // long the scan takes.
         long now = new Date().getTime();
         Map<String, String> message = new HashMap<String, String>();
         message.put("system-message", "process killed by the system. reason: process expired");
         int i = 0;
         int n = 50;
         List<Process> processes;
         List<Process> toKill = new ArrayList<Process>();
         // Pages of 50 at offsets 0, 50, 100 and so on; the first empty page ends the scan. The
         // kills follow the scan, so they do not shift the pages.
         while (!(processes = load(i, n)).isEmpty()) {
            Iterator<Process> it = processes.iterator();
            while (it.hasNext()) {
               Process p = it.next();
               // Expiry is inclusive: a process expiring at 1000 ms is killed when now is 1000. A
               // process with no expiry date throws here, and the outer catch then ends the run
               // before any kill.
               if (now >= p.getExpires().getTime()) {
                  toKill.add(p);
               }
            }
            i+=n;
         }
         // Terminations run one by one. A failure is logged inside kill, and the loop moves on to
         // the next process.
         for (Process p : toKill) {
            kill(p, message);
         }
      } catch (Throwable t) {
         // Catches every Throwable, so run itself never throws.
         log.error(t.getMessage(), t);
      }
   }

   private List<Process> load(int aOffset, int aNumber) throws Throwable {
      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      // Each page commits in a serializable transaction of its own, separate from any transaction
      // bound to the calling thread.
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
      def.setReadOnly(false);
      TransactionStatus status = txManager.getTransaction(def);
      try {
         List<Process> result = activeDAO.load(aOffset, aNumber);
         txManager.commit(status);
         return result;
      } catch (Throwable t) {
         txManager.rollback(status);
         throw t;
      }
   }

   private void kill(Process aProcess, Map aProperties) {
      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
      def.setReadOnly(false);
      TransactionStatus status = txManager.getTransaction(def);
      try {
         processService.terminate(aProcess.getID().longValue(), aProperties);
         log.info("process killed by the system: " + aProcess.getID() + "  reason: process expired.");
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
