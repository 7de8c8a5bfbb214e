/*
 * Lookups of processes by ID, the latest ones, lifecycle status or search query. Each list lookup
 * comes with and without an explicit limit. Failures surface as ProcessSearchServiceException.
 */
package com.welreren.oms.invoker.service.process;

import java.util.List;

public interface ProcessSearchService {
   
   public Process getByID(long aID) throws ProcessSearchServiceException;
   
   public List<Process> getLast() throws ProcessSearchServiceException;

   public List<Process> getLast(int aLimit) throws ProcessSearchServiceException;
   
   public List<Process> getByStatus(ProcessStatus aStatus) throws ProcessSearchServiceException;

   public List<Process> getByStatus(ProcessStatus aStatus, int aLimit) throws ProcessSearchServiceException;

   public List<Process> getByQuery(ProcessSearchQuery aQuery) throws ProcessSearchServiceException;

   public List<Process> getByQuery(ProcessSearchQuery aQuery, int aLimit) throws ProcessSearchServiceException;

}
