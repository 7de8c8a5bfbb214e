/*
 * Handles the while tag. compile stores the required condition as a boolean expression and
 * compiles the children in the process-body language once. interpret re-evaluates the condition
 * before each pass and runs the compiled body through the context's interpreter, with the same
 * context it was given.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * Compiles <while condition> with a body of process elements; the body runs again as long as the
 * condition evaluates to true.
 */
public class WhileElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledWhileElement element = new CompiledWhileElement(aElement);
        element.conditionExpression = new BooleanExpression(aElement.requiredAttribute("condition"));
        element.body = aContext.compileChildren(aElement, ProcessLanguage.PROCESS_BODY_LANGUAGE);
        aContext.addCompiledElement(element);
    }

    static class CompiledWhileElement extends AbstractCompiledElement {
        private BooleanExpression conditionExpression;
        private CompilerOutput body;

        protected CompiledWhileElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            // Boolean.TRUE.equals treats a null result as false, so a condition that evaluates to
            // null ends or skips the loop instead of throwing. There is no limit on iterations.
            while (Boolean.TRUE.equals(conditionExpression.evaluate(aContext))) {
                // An exception from the body propagates out and ends the loop.
                aContext.getInterpreter().interpret(body, aContext);
            }
        }
    }
}
