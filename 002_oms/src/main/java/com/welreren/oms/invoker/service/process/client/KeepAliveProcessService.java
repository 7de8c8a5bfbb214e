/*
 * Registers a process with its runtime environment and removes it again, returning the
 * environment.
 */
package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.process.Process;

public interface KeepAliveProcessService
{
    public void addProcess(Process aProcess, RuntimeProcessEnvironment aRuntime);
    public RuntimeProcessEnvironment removeProcess(Process aProcess);
}
