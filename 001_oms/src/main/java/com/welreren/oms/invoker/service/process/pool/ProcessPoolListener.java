/*
 * Callbacks a pool invokes after adding and after removing an entry.
 */
package com.welreren.oms.invoker.service.process.pool;

public interface ProcessPoolListener {
	public void entryAdded(ProcessPool aPool, PoolEntry aEntry);

	public void entryRemoved(ProcessPool aPool, PoolEntry aEntry);
}
