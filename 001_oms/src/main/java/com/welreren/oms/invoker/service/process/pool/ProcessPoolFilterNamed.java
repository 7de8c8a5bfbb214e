/*
 * Filter that accepts a process when its key, computed by ProcessMatcherUtil from the process
 * properties, equals the fixed name; the cluster creates one for each new named node.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessMatcherUtil;

public class ProcessPoolFilterNamed
implements ProcessPoolFilter {
	
	private String name;
	
	public ProcessPoolFilterNamed(String aName){
		name = aName;
	}
	
	public boolean match(Process aProcess) {
		return name.equals(ProcessMatcherUtil.getProcessKey(aProcess.getProperties()));
	}
	
	public String toString(){
		return "["+name+"]";
	}

}
