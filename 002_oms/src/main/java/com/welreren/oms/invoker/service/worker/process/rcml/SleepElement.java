/*
 * Handles the sleep tag, which blocks the interpreting thread until a deadline taken from the time
 * attribute passes or onInterrupt sets the interrupted flag. interpret and onInterrupt both
 * synchronize on the same compiled element. wait releases that monitor, which lets onInterrupt
 * enter, set the flag and wake the waiter.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

/**
 * Compiles <sleep time>: waits the given milliseconds, or less when the process is interrupted.
 */
public class SleepElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledSleepElement element = new CompiledSleepElement(aElement);
        element.timeExpression = new IntegerExpression(aElement.requiredAttribute("time"));
        aContext.addCompiledElement(element);
    }

    static class CompiledSleepElement extends AbstractCompiledElement implements InterruptedListener {
        private IntegerExpression timeExpression;
        private boolean interrupted;

        protected CompiledSleepElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public synchronized void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            // A null time counts as zero, so the loop never runs and the element returns at once;
            // a negative time does the same.
            Integer time = timeExpression.evaluate(aContext);
            // Example: a time of 1500 read at clock 10000 gives end 11500.
            long end = System.currentTimeMillis() + (time != null ? time : 0);
            try {
                // left is recomputed after each wake-up, so an early wake-up at 10800 waits
                // another 700. The left > 0 test also matters because wait(0) would wait with no
                // timeout.
                for (long left = end - System.currentTimeMillis(); !interrupted && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that wait cleared before it threw, then reports
                // the failure.
                Thread.currentThread().interrupt();
                throw new RCMLRuntimeException("sleep interrupted", e);
            }
        }

        @Override
        public synchronized void onInterrupt() {
            // Nothing in this class resets the flag, so once set, every later interpret of this
            // same compiled element returns at once.
            interrupted = true;
            notifyAll();
        }
    }
}
