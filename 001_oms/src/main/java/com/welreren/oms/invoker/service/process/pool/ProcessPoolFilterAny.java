/*
 * Filter that accepts every process; the cluster's catch-all node uses it. The private constructor
 * leaves FILTER as the single shared instance.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.Process;

public class ProcessPoolFilterAny
implements ProcessPoolFilter {
	
	public final static ProcessPoolFilter FILTER = new ProcessPoolFilterAny();

	// не позволяем инстанцировать
	private ProcessPoolFilterAny(){
		super();
	}
	
	public boolean match(Process aProcess){
		return true;
	}
	
	public String toString(){
		return "[any]";
	}
}
