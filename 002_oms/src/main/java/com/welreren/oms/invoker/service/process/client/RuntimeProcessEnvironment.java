/*
 * A running process as the keep-alive service sees it: its status, the properties added since the
 * last pop, and interruption.
 */
package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;

import java.util.Map;

public interface RuntimeProcessEnvironment
{
    public RuntimeProcessStatus getStatus();
    public Map<String, Object> popNewProperties();

    public void interrupt() throws Exception;
}
