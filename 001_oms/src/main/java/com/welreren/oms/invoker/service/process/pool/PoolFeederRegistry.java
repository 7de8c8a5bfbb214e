/*
 * Runs every configured pool feeder in list order as one task. A failure in one feeder is logged
 * together with that feeder, and the remaining feeders still run. Errors outside the loop, such as
 * an unset feeder list, are logged too.
 */
package com.welreren.oms.invoker.service.process.pool;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PoolFeederRegistry 
implements Runnable {
	
	private final static Log log = LogFactory.getLog("eoms.invoker.pool-feeder-registry");
	
	private List<ProcessPoolFeeder> feeders;
	
	public PoolFeederRegistry(){
		super();
	}
	
	public void setFeeders(List<ProcessPoolFeeder> aPoolFeeders){
		feeders = aPoolFeeders;
	}
	
	public void run(){
		try{
			Iterator<ProcessPoolFeeder> i =	 feeders.iterator();
			ProcessPoolFeeder feeder;
			while (i.hasNext()){
				feeder = i.next();
				try{
					feeder.run();
				}catch(Throwable t){
					log.error("can not call pool-feeder: "+feeder,t);
				}
			}
		}catch(Throwable t){
			log.error(t.getMessage(),t);
		}
	}
}
