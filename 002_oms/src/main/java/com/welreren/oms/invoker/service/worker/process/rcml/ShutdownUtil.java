package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class ShutdownUtil {

    /**
     * Registers aHook to run when the current process instance ends. The clear-on-shutdown value
     * names the lowest execution mode in which the hook runs: "production" keeps the files of a debug
     * run, and without a value the hook always runs.
     */
    public static void registerShutdownHook(InterpreterContext aContext, StringExpression aClearOnShutdown, Runnable aHook) throws RCMLRuntimeException {
        ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
        ProcessInstance.ExecutionMode clearMode = ProcessInstance.evaluate(aContext, aClearOnShutdown, ProcessInstance.ExecutionMode.DEBUG);
        if (processInstance.getExecutionMode(aContext).isHigherOrEquals(clearMode)) {
            processInstance.registerShutdownHook(aHook);
        }
    }
}
