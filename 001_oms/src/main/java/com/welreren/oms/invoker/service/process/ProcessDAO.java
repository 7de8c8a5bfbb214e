package com.welreren.oms.invoker.service.process;

import java.util.List;

/**
 * Storage of one set of processes; the search service keeps one instance each for scheduled,
 * active and terminated processes.
 */
public interface ProcessDAO {

   /**
    * Inserts the process. 
    * 
    * @param aProcess
    *           a process to insert 
    * 
    * @throws Exception
    *            if a data acces error occurred
    */
   public void insert(Process aProcess) throws Exception;

   /**
    * Removes the process by the <code>aID</code>.
    * 
    * @param aID
    *           a process ID
    * 
    * @throws Exception
    *            if a data acces error occurred
    */
   public void delete(long aID) throws Exception;

   /**
    * Updates the process.
    * 
    * @param aProcess
    *           a process
    *           
    * @throws Exception
    *            if a data acces error occurred
    */
   public void update(Process aProcess) throws Exception;

   /**
    * Gets the process by the <code>aID</code>.
    * 
    * @param aID
    *           a process ID
    * 
    * @return the process by the <code>aID</code>
    * 
    * @throws Exception
    *            if a data acces error occurred
    */
   public Process selectByID(long aID) throws Exception;

   /**
    * Gets ordered processes which starts with <code>aOffset</code> and 
    * has no more than <code>aNumber</code> processes.
    * 
    * @param aOffset
    *           offset
    * @param aNumber
    *           numnber
    * 
    * @return ordered processes which starts with <code>aOffset</code> and 
    *         has no more than <code>aNumber</code> processes
    *         
    * @throws Exception
    *            if a data acces error occurred
    */
   public List<Process> load(int aOffset, int aNumber) throws Exception;

   /**
    * Gets all processes ordered by the id until the finish.
    * 
    * @return all processes ordered by the id
    * 
    * @throws Exception
    *            if a data acces error occurred
    */
   public List<Process> load() throws Exception;

   /**
    * Iterates processes in the storage.
    * 
    * @return iterator
    * 
    * @throws Exception
    *            if a data acces error occurred
    */
   public List<Long> iterate() throws Exception;

   /**
    * Gets exclusive lock for the process.
    * 
    * @param aID
    *           a process ID
    * 
    * @return true if lock was gained, false otherwise
    * 
    * @throws Exception
    *            if a data acces error occurred
    */
   public boolean getExclusiveLock(long aID) throws Exception;

   /**
    * Counts full size of this table.
    * 
    * @return full size of this table
    * 
    * @throws Exception
    *            if a data acces error occurred
    */
   public long count() throws Exception;

   /**
    * Reset table in data storage.
    * 
    * @throws Exception
    *         if a data acces error occurred
    */
   public void reset() throws Exception;
   
   /**
    * Called by the search service with the query ID and a limit capped at getByQueryLimit; results
    * of all three stores are merged and sorted by ID.
    */
   public List<Process> selectByIDLike(long aID, int aLimit) throws Exception;
   
   /**
    * Backs the "last" and by-status listings; the limit passed in is already capped.
    */
   public List<Process> selectByOrderedTimestamp(int aLimit) throws Exception;
   
   public List<Process> selectForTimeInterval(ProcessStatus aStatus, long aStartTimestamp, long aEndTimestamp, int aOffset, int aNumber) throws Exception;
}
