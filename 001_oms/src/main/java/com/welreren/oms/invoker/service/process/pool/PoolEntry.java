/*
 * A pool cell as handed out and taken back by pool methods. It holds the process, the cell index
 * inside one pool, and the pool ID that the cluster uses to route the entry back to its node.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.Process;

import java.io.Serializable;

public class PoolEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	public static int DEFAULT_POOL_ID = 0;
	
	private Process process;
	private int index;
	private int pool;
	
	public PoolEntry(){
		super();
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int aIndex) {
		index = aIndex;
	}

	public int getPool() {
		return pool;
	}

	public void setPool(int aPoolID) {
		pool = aPoolID;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process aProcess) {
		process = aProcess;
	}

	/**
	 * Formats as pool-index:processID, e.g. 2-7:42 for the process with ID 42 in cell 7 of pool 2.
	 */
	public String toString(){
		return pool+"-"+index+":"+process.getID();
	}

}
