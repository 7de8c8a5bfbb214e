/*
 * Contract of a bounded process pool. Cells are filled with add, handed out with takeEntry, and
 * taken back with returnEntry or removeEntry. The pool also reports its free cells, total size,
 * last update time and monitoring data.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;

import java.util.Date;

public interface ProcessPool {
	
	public int estimateFree();
	
	public int size();
	
	public boolean close();
	
	public boolean isClosed();
	
	public void reset();
	
	public boolean match(Process aProcess);
	
	public PoolEntry add(Process aProcess);
	
	public PoolEntry takeEntry(int aIndex);

	public void returnEntry(PoolEntry aEntry);
	
	public void removeEntry(PoolEntry aEntry);

	public Date updated();
	
	public ProcessPoolMonitorData getMonitorData(); 
	
}
