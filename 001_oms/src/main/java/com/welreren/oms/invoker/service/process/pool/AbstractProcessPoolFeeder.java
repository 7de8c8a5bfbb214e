/*
 * Base for pool feeders that holds the two collaborators every feeder here needs: the process pool
 * to fill and the DAO that loads scheduled processes.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.ScheduledProcessDAO;

public abstract class AbstractProcessPoolFeeder 
implements ProcessPoolFeeder {
	
	protected ProcessPool processPool;
	protected ScheduledProcessDAO scheduledDAO;
	
	public AbstractProcessPoolFeeder(){
		super();
	}
	
	public void setProcessPool(ProcessPool aProcessPool){
		processPool = aProcessPool;
	}
	
	public void setScheduledDAO(ScheduledProcessDAO aDAO){
		scheduledDAO = aDAO;
	}
	
}
