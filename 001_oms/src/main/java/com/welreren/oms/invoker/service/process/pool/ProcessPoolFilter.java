/*
 * Decides whether a process belongs in a given pool node.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.Process;

public interface ProcessPoolFilter {
	
	public boolean match(Process aProcess);
	
}
