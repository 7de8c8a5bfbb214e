/*
 * Answers process searches from three stores, one each for scheduled, active and terminated
 * processes, which must be set before use. Latest and query searches merge the stores in that
 * order and skip later stores once enough results are collected. They then sort by ID and cut to
 * the limit. Status searches read a single store, and ID lookup tries the stores in turn.
 * Lower-level failures are wrapped in ProcessSearchServiceException.
 */
package com.welreren.oms.invoker.service.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessSearchServiceImpl 
      implements ProcessSearchService {

   private Log log = LogFactory.getLog("eoms.invoker.process-search-service");

   private ProcessDAO scheduledDAO;

   private ProcessDAO activeDAO;

   private ProcessDAO terminatedDAO;

   /**
    * Caps the limit of status searches, so any larger request is cut down to 100.
    */
   private int getByStatusLimit = 100;

   /**
    * Caps query and latest searches, and is also their default limit.
    */
   private int getByQueryLimit = 100;
   
   public void setScheduledDAO(ProcessDAO aScheduledDAO) {
      this.scheduledDAO = aScheduledDAO;
   }

   public void setActiveDAO(ProcessDAO aActiveDAO) {
      this.activeDAO = aActiveDAO;
   }

   public void setTerminatedDAO(ProcessDAO aTerminatedDAO) {
      this.terminatedDAO = aTerminatedDAO;
   }

   public void start() 
         throws Exception {
      log.info("started");
   }

   public void stop() {
      log.info("stopped");
   }

   
   @Override
   public List<Process> getLast(int aLimit) throws ProcessSearchServiceException {
      // Each store is asked for up to the clamped limit, but the checks below compare against the
      // requested aLimit. With aLimit 500 the cap gives 100, and since 100 scheduled results are
      // fewer than 500, the active and terminated stores are read too.
      int limit = aLimit > getByQueryLimit ? getByQueryLimit : aLimit;
      try {
         List<Process> list = new ArrayList<Process>();
         list.addAll(scheduledDAO.selectByOrderedTimestamp(limit));
         if (list.size() < aLimit) {
            list.addAll(activeDAO.selectByOrderedTimestamp(limit));
         }
         if (list.size() < aLimit) {
            list.addAll(terminatedDAO.selectByOrderedTimestamp(limit));
         }
         Collections.sort(list, new ProcessComparatorByID());
         // The result is a view on this local list, not a copy.
         return list.subList(0, Math.min(list.size(), limit));
      } catch (ProcessSearchServiceException e) {
         throw e;
      } catch (Exception e) {
         throw new ProcessSearchServiceException(e.getMessage(), e);
      }
   }
   
   @Override
   public List<Process> getLast() throws ProcessSearchServiceException {
      return getLast(getByQueryLimit);
   }
   
   @Override
   public List<Process> getByQuery(ProcessSearchQuery aQuery, int aLimit) throws ProcessSearchServiceException {
      int limit = aLimit > getByQueryLimit ? getByQueryLimit : aLimit;
      try {
         List<Process> list = new ArrayList<Process>();
         list.addAll(scheduledDAO.selectByIDLike(aQuery.getID(), limit));
         // Here the checks use the clamped limit. With limit 10, 4 scheduled and 10 active matches
         // reach 14, so the terminated store is skipped.
         if (list.size() < limit) {
            list.addAll(activeDAO.selectByIDLike(aQuery.getID(), limit));
         }
         if (list.size() < limit) {
            list.addAll(terminatedDAO.selectByIDLike(aQuery.getID(), limit));
         }
         // The merged list is sorted ascending by ID and cut to the limit.
         Collections.sort(list, new ProcessComparatorByID());
         // Copied into a new list, so the caller gets an independent list rather than a view.
         return new ArrayList<Process>(list.subList(0, Math.min(list.size(), limit)));
      } catch (ProcessSearchServiceException e) {
         throw e;
      } catch (Exception e) {
         throw new ProcessSearchServiceException(e.getMessage(), e);
      }
   }

   @Override
   public List<Process> getByQuery(ProcessSearchQuery aQuery) throws ProcessSearchServiceException {
      return getByQuery(aQuery, getByQueryLimit);
   }

   @Override
   public List<Process> getByStatus(ProcessStatus aStatus, int aLimit) throws ProcessSearchServiceException {
      int limit = aLimit > getByStatusLimit ? getByStatusLimit : aLimit;
      try {
         // Each status reads one store and returns the DAO's list unsorted. A null status makes
         // the switch throw NullPointerException, which the generic catch wraps.
         switch (aStatus) {
         case SCHEDULED:
            return scheduledDAO.selectByOrderedTimestamp(limit);
         case ACTIVE:
            return activeDAO.selectByOrderedTimestamp(limit);
         case TERMINATED:
            return terminatedDAO.selectByOrderedTimestamp(limit);
         default:
            throw new ProcessSearchServiceException("unknown status: " + aStatus);
         }
      } catch (ProcessSearchServiceException e) {
         throw e;
      } catch (Exception e) {
         throw new ProcessSearchServiceException(e.getMessage(), e);
      }
   }

   @Override
   public List<Process> getByStatus(ProcessStatus aStatus) throws ProcessSearchServiceException {
      return getByStatus(aStatus, getByStatusLimit);
   }

   @Override
   public Process getByID(long aID) throws ProcessSearchServiceException {
      try {
         // The stores are tried in the order active, scheduled, terminated. The first hit wins and
         // is stamped with the status of its store, and null means no store holds the ID.
         Process result = activeDAO.selectByID(aID);
         if (result != null) {
            result.setStatus(ProcessStatus.ACTIVE);
         }
         if (result == null) {
            result = scheduledDAO.selectByID(aID);
            if (result != null) {
               result.setStatus(ProcessStatus.SCHEDULED);
            }
         }
         if (result == null) {
            result = terminatedDAO.selectByID(aID);
            if (result != null) {
               result.setStatus(ProcessStatus.TERMINATED);
            }
         }
         return result;
      } catch (ProcessSearchServiceException e) {
         throw e;
      } catch (Throwable t) {
         throw new ProcessSearchServiceException(t.getMessage(), t);
      }
   }

}
