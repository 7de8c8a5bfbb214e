/*
 * Fills the process pool with scheduled processes loaded from the DAO. Each run does one of two
 * things. Normally it feeds free cells page by page. When the work-request monitor reports a
 * positive count and the pool has stayed full and unchanged too long, it instead empties the pool
 * and refills it from random offsets. Every DAO read runs in its own serializable transaction, and
 * a shared set of process IDs keeps one pass from adding the same process twice.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.ProcessListener;
import com.welreren.oms.invoker.service.process.ProcessServiceListener;
import com.welreren.oms.invoker.service.worker.WorkRequestMonitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DefaultProcessPoolFeeder
extends AbstractProcessPoolFeeder 
implements ProcessListener, ProcessServiceListener, ProcessPoolListener {
	
	private final static Log log = LogFactory.getLog("eoms.invoker.default-pool-feeder");
	
	private AbstractPlatformTransactionManager txManager;
	private int maxProcessLoadingChunk;
	/**
	 * IDs of processes already handled in the current pass: those the pool accepted, plus those
	 * reported as activated or terminated through the listener callbacks. Guarded by this object's
	 * monitor and cleared at the end of every feed or shuffle.
	 */
	private Set<Long> assigned;
 	private WorkRequestMonitor workRequestMonitor;
 	/**
 	 * Milliseconds the pool must stay full without any change before it counts as frozen; the
 	 * constructor sets 60000, one minute.
 	 */
 	private long freezePoolTime;
	
	public DefaultProcessPoolFeeder(){
		super();
		maxProcessLoadingChunk = 200;
		assigned = new HashSet<Long>();
		freezePoolTime = 60000;
	}

	public void setFreezePoolTime(long aFreezePoolTime){
		freezePoolTime = aFreezePoolTime;
	}
		
	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager){
		txManager = aTxManager;
	}
	
	public void setWorkRequestMonitor(WorkRequestMonitor aWorkRequestMonitor){
		workRequestMonitor = aWorkRequestMonitor;
	}	

	/**
	 * Frozen means no free cell and a last pool update older than freezePoolTime, e.g. full and
	 * untouched for 61 s with the default 60000 ms.
	 */
	private boolean isPoolFrozen(){
		return processPool.estimateFree() == 0 && (System.currentTimeMillis() - processPool.updated().getTime()) > freezePoolTime;
	}
	
	/**
	 * The monitor call comes first and is made on every run; because of the short-circuit, the
	 * frozen test is evaluated only when that call returns a positive count.
	 */
	private boolean isShuffleRequired(){
		return 
			workRequestMonitor.resetNonServedRequestStatistic() > 0 
			&& isPoolFrozen();
	}
	
	/**
	 * Empties the pool and refills it from random positions in the scheduled list, so processes
	 * waiting behind a full, unchanging pool get a chance to enter.
	 */
	private void shuffle(){
		try{
			int max = processPool.size();
			// Each random load asks for a tenth of the pool size, e.g. 20 for a pool of 200.
			int limit = max / 10;
			PoolEntry e = null;
			// Every index from 0 to size-1 is tried; takeEntry returns null for cells it does not
			// hand out, and only returned entries are removed.
			for (int i = 0; i < max; i++){
				e = processPool.takeEntry(i);
				if (e != null){
					processPool.removeEntry(e);
				}
			}
			int offset = 0;
			int cycles = 0;
			com.welreren.oms.invoker.service.process.Process process;
			// At most 15 load attempts, stopping earlier once the pool reports no free cell.
			while ((cycles++) < 15 && processPool.estimateFree() > 0){
				// The random offset lies in [0, size), e.g. 0 to 199 for a pool of 200.
				offset = (int)(java.lang.Math.random() * max);
				Iterator<com.welreren.oms.invoker.service.process.Process> i = load(offset, limit).iterator();
				while (i.hasNext()){
					process = i.next();
					if (!isAssigned(process)){
						if (processPool.add(process) != null){
							if (log.isDebugEnabled()){
								log.debug("accepted by the pool: "+process.getID());
							}
							addToAssigned(process);
						}else{
							if (log.isDebugEnabled()){
								log.debug("rejected by the pool: "+process.getID());
							}
						}
					}
				}
			}
			if (log.isDebugEnabled()){
				log.debug("shuffle-pool[free/size] = pool["+processPool.estimateFree()+"/"+processPool.size()+"]");
			}
		}catch(Throwable t){
			log.error(t.getMessage(),t);
		}finally{
			// Clearing here, even after a failure, means the next pass starts with no memory of
			// this one.
			resetAssigned();
		}		
	}
	
	/**
	 * Loads pages in order from offset 0 until the pool is full or the DAO runs out of processes.
	 */
	private void feed(){
		try{
				int offset = 0;
				int free = 0;
				while((free = processPool.estimateFree()) > 0){
					// Page size is the free count capped at maxProcessLoadingChunk, e.g. 350 free
					// cells with the default 200 give a page of 200.
					int n = Math.min(free, maxProcessLoadingChunk);
					if (log.isDebugEnabled()){
						log.debug("try to load "+n+" processes "+(n != free ? "(corrected by max-chunk size)" : ""));
					}
					List<com.welreren.oms.invoker.service.process.Process> processes = load(offset, n); 
					// An empty page means nothing more is scheduled at this offset, so feeding
					// stops.
					if (processes.isEmpty()){
						break;
					}
					com.welreren.oms.invoker.service.process.Process process;
					Iterator<com.welreren.oms.invoker.service.process.Process> i = processes.iterator();
					// Free cells are rechecked for each process, so the rest of a page is dropped
					// once the pool fills.
					while (i.hasNext() && processPool.estimateFree() > 0){
						process = i.next();
						// Processes already accepted in this pass, or reported as activated or
						// terminated, are skipped.
						if (!isAssigned(process)){
							if (processPool.add(process) != null){
								if (log.isDebugEnabled()){
									log.debug("accepted by the pool: "+process.getID());
								}
								addToAssigned(process);
							}else{
								if (log.isDebugEnabled()){
									log.debug("rejected by the pool: "+process.getID());
								}
							}
						}
					}
					// A page shorter than requested is taken as the end of the list.
					if (processes.size() < n){
						break;
					}
					// The offset moves by the requested page size, however many of the page's
					// processes the pool took.
					offset += n;
				}
				if (log.isDebugEnabled()){
					log.debug("feed-pool[free/size] = pool["+processPool.estimateFree()+"/"+processPool.size()+"]");
				}
		}catch(Throwable t){
			log.error(t.getMessage(),t);
		}finally{
			resetAssigned();
		}	
	}
	
	 /**
	  * Exactly one of shuffle or feed runs per call; both catch and log their own errors.
	  */
	 public void run() {
		 if (isShuffleRequired()){
			 shuffle();
		 }else{
			 feed();
		 }
	 }
	
	 /**
	  * Each call opens a new serializable, not read-only transaction, independent of any caller
	  * transaction. It commits after the DAO read, and on any failure it rolls back and rethrows.
	  */
	 private List<com.welreren.oms.invoker.service.process.Process> load(int aOffset, int aNumber) throws Throwable{
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(false);
		TransactionStatus status = txManager.getTransaction(def);
		try{
			 List<com.welreren.oms.invoker.service.process.Process> result = scheduledDAO.load(aOffset, aNumber);
			 txManager.commit(status);
			 return result;
		}catch(Throwable t){
			txManager.rollback(status);
			throw t;
		}
	 }

	public void processScheduled(com.welreren.oms.invoker.service.process.Process aProcess) {
		// никаких действий
	}

	/**
	 * While a feed or shuffle is running, marking activated and terminated processes stops that
	 * pass from adding them to the pool. The mark lasts only until the pass clears the set.
	 */
	public void processActivated(com.welreren.oms.invoker.service.process.Process aProcess) {
		addToAssigned(aProcess);
	}

	public void processUpdated(com.welreren.oms.invoker.service.process.Process aProcess) {
		// никаких действий
	}

	public void processTerminated(com.welreren.oms.invoker.service.process.Process aProcess) {
		addToAssigned(aProcess);
	}
	
	/**
	 * A reset of the process service is passed straight on as a reset of the pool.
	 */
	public void processesReset() {
		processPool.reset();
	}

	public void entryAdded(ProcessPool aPool, PoolEntry aEntry) {
		// никакой реакции
	}

	
	public void entryRemoved(ProcessPool aPool, PoolEntry aEntry) {
		// никакой реакции
	}


	private synchronized boolean isAssigned(com.welreren.oms.invoker.service.process.Process aProcess){
		return assigned.contains(aProcess.getID());
	}
	
	private synchronized void addToAssigned(com.welreren.oms.invoker.service.process.Process aProcess){
		assigned.add(aProcess.getID());
	}
	
	private synchronized void resetAssigned(){
		assigned.clear();
	}	
	
}
