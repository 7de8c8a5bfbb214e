/*
 * Callback run once a reset of all process stores has committed.
 */
package com.welreren.oms.invoker.service.process;

public interface ProcessServiceListener {

	public void processesReset();
}
