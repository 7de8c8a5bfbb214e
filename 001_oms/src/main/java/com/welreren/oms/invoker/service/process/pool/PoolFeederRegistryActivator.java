/*
 * Triggers the feeder registry only after an event that could let new processes into the pool: a
 * process activated or scheduled, or a pool entry removed. The listener callbacks only raise a
 * volatile flag, and run consumes it.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessListener;

public class PoolFeederRegistryActivator 
implements Runnable, ProcessListener, ProcessPoolListener {
	
	private PoolFeederRegistry registry;
	private volatile boolean execute;
	
	public PoolFeederRegistryActivator(){
		execute = false;
	}
	
	public PoolFeederRegistry getRegistry() {
		return registry;
	}

	public void setRegistry(PoolFeederRegistry aRegistry) {
		registry = aRegistry;
	}

	public void run(){
		if (execute){
			// The flag is cleared before the registry runs, so events that arrive during the run
			// raise it again and trigger the next run.
			execute = false;
			registry.run();
		}
	}
	
	public void processActivated(Process aProcess) {
		execute = true;
	}
	
	public void processScheduled(Process aProcess) {
		execute = true;
	}
	
	public void processUpdated(Process aProcess) {
		// ничего не делаем
	}

	public void processTerminated(Process aProcess) {
		// ничего не делаем
	}

	public void entryAdded(ProcessPool aPool, PoolEntry aEntry) {
		// ничего не делаем
	}

	public void entryRemoved(ProcessPool aPool, PoolEntry aEntry) {
		// появилось свободное ячейка в списке процессов
		// активируем загрузчик
		execute = true;
	}

}
