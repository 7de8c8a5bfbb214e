/*
 * Keeps a fixed number of slots, each holding at most one process that passes the pool's filter,
 * and tracks for each process ID whether its entry is available (TRUE) or taken out (FALSE). A
 * caller adds a process, then takes an entry by slot index. It then either returns the entry to
 * make it available again or removes it to free the slot; both require the entry to be taken
 * first. Slot and map changes run under the instance lock. Listener callbacks and the update
 * timestamp follow a successful add or remove, outside that lock.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.exception.NullArgumentException;
import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessPoolImpl implements ProcessPool {
	private final Log log;
	private int id;
	private ProcessPoolFilter poolFilter;
	/**
	 * The array index is the entry's index; null marks a free slot.
	 */
	private PoolEntry[] pool;
	/**
	 * TRUE while an entry is available and FALSE after takeEntry until it is returned or removed;
	 * the key is absent once removed.
	 */
	private Map<Long, Boolean> poolHash;
	private int freeCells;
	private boolean closed;
	private Date updated;
	private List<ProcessPoolListener> listeners;


	public ProcessPoolImpl() {
		this(50);
	}

	public ProcessPoolImpl(int aPoolSize) {
		this(PoolEntry.DEFAULT_POOL_ID, aPoolSize, ProcessPoolFilterAny.FILTER);
	}
	public ProcessPoolImpl(int aID, int aPoolSize, ProcessPoolFilter aFilter) {
		this(aID, aPoolSize, aFilter, true);
	}
	public ProcessPoolImpl(int aID, int aPoolSize, ProcessPoolFilter aFilter, boolean aShowCreationLog) {
		if (aID < 0) {
			throw new IllegalArgumentException("pool-id  can't be negative: " + aID);
		}
		if (aPoolSize < 0) {
			throw new IllegalArgumentException("pool-size can't be negative: " + aPoolSize);
		}
		if (aFilter == null) {
			throw new IllegalArgumentException("pool-filter can't be null");
		}
		id = aID;
		poolFilter = aFilter;
		pool = new PoolEntry[aPoolSize];
		// Capacity size+1 with load factor 1.0 keeps the map from resizing, since freeCells caps
		// entries at pool.length; for 50 slots the capacity rounds up to 64 with a threshold of
		// 64.
		poolHash = new HashMap<Long, Boolean>(pool.length + 1, 1.0f);
		freeCells = pool.length;
		updated = new Date();
		closed = false;
		// init logger
		log = LogFactory.getLog("eoms.invoker.process-pool-" + id + "-" + aFilter.toString());
		if (aShowCreationLog) {
			log.info("pool-size: " + pool.length + ", pool-filter: " + poolFilter);
		} else {
			if (log.isDebugEnabled()) log.debug("pool-size: " + pool.length + ", pool-filter: " + poolFilter);
		}
	}
	/**
	 * A closed pool rejects every process; this runs without the lock, so add repeats the closed
	 * test inside it.
	 */
	@Override
	public boolean match(com.welreren.oms.invoker.service.process.Process aProcess) {
		return (!closed) && poolFilter.match(aProcess);
	}
	public void setListeners(List<ProcessPoolListener> aListeners) {
		listeners = aListeners;
	}
	@Override
	public int size() {
		return pool.length;
	}
	@Override
	public int estimateFree() {
		return freeCells;
	}
	/**
	 * Closing succeeds only when every slot is free; otherwise it returns false and the pool stays
	 * open.
	 */
	@Override
	public boolean close() {
		synchronized (this) {
			closed = (estimateFree() == size());
			return closed;
		}
	}
	@Override
	public boolean isClosed() {
		return closed;
	}
	/**
	 * Clears all slots and flags and reopens the pool without notifying listeners; entries handed
	 * out earlier point at slots that may now be empty or reused.
	 */
	@Override
	public void reset() {
		synchronized (this) {
			pool = new PoolEntry[pool.length];
			poolHash = new HashMap<Long, Boolean>(pool.length+1, 1.0f);
			freeCells = pool.length;
			updated = new Date();
			closed = false;
			log.info("reset -> pool-size: " + pool.length + ", pool-filter: " + poolFilter);
		}
	}
	@Override
	public PoolEntry add(com.welreren.oms.invoker.service.process.Process aProcess) {
		if (aProcess == null) throw new NullArgumentException("process");

		if (!match(aProcess)) return null;

		PoolEntry result = null;
		synchronized (this) {
			if (closed) return null;
			if (freeCells <= 0) return null;

			if (poolHash.containsKey(aProcess.getID())) return null;

			// Fills the first null slot and stops there. Example: with slots 0 and 2 used, the new
			// process lands in slot 1.
			for (int i=0; i < pool.length && result == null; i++) {
				PoolEntry entry = pool[i];
				if (entry == null) {
					result = new PoolEntry();
					result.setPool(id);
					result.setIndex(i);
					result.setProcess(aProcess);

					pool[i] = result;
					poolHash.put(aProcess.getID(), Boolean.TRUE);
					freeCells--;

					if (log.isDebugEnabled()) {
						log.debug("entry added: " + result);
					}
				}
			}
		}

		// Listeners hear only of a successful add.
		if (result != null) {
			fireEntryAdded(result);
		}				

		return result;
	}
	/**
	 * Returns null if the slot is empty or already taken; an index outside 0..size()-1 throws
	 * ArrayIndexOutOfBoundsException. The slot stays occupied, so freeCells is unchanged.
	 */
	@Override
	public PoolEntry takeEntry(int aIndex) {
		PoolEntry result = null;
		synchronized (this) {
			PoolEntry entry = pool[aIndex];
			if (entry != null) {
				Boolean ok = poolHash.get(entry.getProcess().getID());
				if (Boolean.TRUE.equals(ok)) {
					poolHash.put(entry.getProcess().getID(), Boolean.FALSE);
					result = entry;
					if (log.isDebugEnabled()) {
						log.debug("entry taken: " + result);
					}
				}
			}
		}
		return result;
	}
	/**
	 * The slot must hold an entry with the same process ID, and that entry must not be marked
	 * available; otherwise IllegalArgumentException.
	 */
	@Override
	public void removeEntry(PoolEntry aEntry) {
		if (aEntry == null) throw new NullArgumentException("pool-entry");

		synchronized (this) {
			PoolEntry entry = pool[aEntry.getIndex()];
			if (entry == null) {
				throw new IllegalArgumentException("unknown entry on removeEntry: " + aEntry + " pool-filter: " + poolFilter);
			} else {
				if (!entry.getProcess().getID().equals(aEntry.getProcess().getID())) {
					throw new IllegalArgumentException("invalid entry: entry processID != processID in the pool ("
									+ aEntry.getProcess().getID()
									+ " != "
									+ entry.getProcess().getID() + ")");
				} else if (Boolean.TRUE.equals(poolHash.get(entry.getProcess().getID()))) {
					throw new IllegalArgumentException("invalid entry on removeEntry: entry " + aEntry + " has been not taken from the pool");
				}
				poolHash.remove(entry.getProcess().getID());
				pool[aEntry.getIndex()] = null;
				freeCells++;

				if (log.isDebugEnabled()) {
					log.debug("entry removed: " + aEntry);
				}
			}
		}

		fireEntryRemoved(aEntry);
	}
	/**
	 * Same checks as removeEntry, but the slot and freeCells are kept and no listener is called.
	 */
	@Override
	public void returnEntry(PoolEntry aEntry) {
		if (aEntry == null) throw new NullArgumentException("pool-entry");

		synchronized (this) {
			PoolEntry entry = pool[aEntry.getIndex()];
			if (entry == null) {
				throw new IllegalArgumentException("unknown entry on returnEntry: " + aEntry);
			} else {
				if (!entry.getProcess().getID().equals(aEntry.getProcess().getID())) {
					throw new IllegalArgumentException("invalid entry: entry processID != processID in the pool");
				} else if (Boolean.TRUE.equals(poolHash.get(entry.getProcess().getID()))) {
					throw new IllegalArgumentException("invalid entry on returnEntry: entry (" + aEntry + ") has been not taken from the pool. to remove entry from the pool: please use take() + remove() methods");
				}

				poolHash.put(entry.getProcess().getID(), Boolean.TRUE);
				
				if (log.isDebugEnabled()) {
					log.debug("entry returned: " + aEntry);
				}
			}
		}
	}
	public void trimPoolNodes() {
	}
	/**
	 * Refreshes the timestamp returned by updated(), then calls listeners in list order on the
	 * caller's thread.
	 */
	private void fireEntryAdded(PoolEntry aEntry) {
		touch();
		if (listeners != null) {
			for (Iterator<ProcessPoolListener> it = listeners.iterator(); it.hasNext(); ) {
				it.next().entryAdded(this, aEntry);
			}
		}
	}
	private void fireEntryRemoved(PoolEntry aEntry) {
		touch();
		if (listeners != null) {
			for (Iterator<ProcessPoolListener> it = listeners.iterator(); it.hasNext(); ) {
				it.next().entryRemoved(this, aEntry);
			}
		}
	}
	private void touch() {
		updated = new Date();
	}
	@Override
	public Date updated() {
		return updated;
	}
	@Override
	public String toString() {
		return "pool-impl-" + id + "-" + poolFilter + ", pool-size: " + pool.length;
	}
	/**
	 * Built under the lock so size, free count and timestamp come from one moment.
	 */
	@Override
	public ProcessPoolMonitorData getMonitorData() {
		ProcessPoolMonitorData data;
		synchronized (this) {
			data = new ProcessPoolMonitorData();
			data.updated = updated();
			data.size = size();
			data.freeCells = estimateFree();
			data.filter = poolFilter.toString();
			data.type = "default";
			data.nodes = null;
		}
		return data;
	}
}
