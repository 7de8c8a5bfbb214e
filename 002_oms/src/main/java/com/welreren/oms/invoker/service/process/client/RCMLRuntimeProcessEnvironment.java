/*
 * Wraps an RCML interpreter as a process environment that always reports RUNNING and forwards
 * interrupt to the interpreter. It buffers properties: pushNewProperties adds to the buffer, and
 * popNewProperties hands the buffer over and empties it. All three methods synchronize on the
 * instance.
 */
package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;

import java.util.HashMap;
import java.util.Map;

import net.rcml.core.interpreter.Interpreter;

public class RCMLRuntimeProcessEnvironment
    implements RuntimeProcessEnvironment
{
    private Interpreter interpreter;
    private Map<String, Object> properties;

    public RCMLRuntimeProcessEnvironment(Interpreter aInterpreter)
    {
        interpreter = aInterpreter;
        this.properties = new HashMap<String, Object>();
    }

    @Override
    public RuntimeProcessStatus getStatus()
    {
        return RuntimeProcessStatus.RUNNING;
    }

    @Override
    public synchronized void interrupt() throws Exception
    {
        interpreter.interrupt();
    }

    @Override
    public synchronized Map<String, Object> popNewProperties()
    {
        // The copy and the clear happen in one locked step, so a concurrent push lands either in
        // this result or in the next one.
        Map<String, Object> clone = new HashMap<String, Object>(properties);
        properties.clear();
        return clone;
    }

    public synchronized void pushNewProperties(Map<String, Object> aProperties)
    {
        properties.putAll(aProperties);
    }
}
