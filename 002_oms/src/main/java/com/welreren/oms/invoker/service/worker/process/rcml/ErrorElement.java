/*
 * Handles the error tag, whose interpretation always fails. compile keeps the required text
 * attribute as a string expression. interpret evaluates that expression in the current context and
 * throws the result as the message of an RCMLRuntimeException.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * Compiles <error text>: ends the process with an RCMLRuntimeException carrying the text.
 */
public class ErrorElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledErrorElement element = new CompiledErrorElement(aElement);
        // The text stays an expression and is evaluated only when interpreted, so the message can
        // depend on values at run time.
        element.textExpression = new StringExpression(aElement.requiredAttribute("text"));
        aContext.addCompiledElement(element);
    }

    static class CompiledErrorElement extends AbstractCompiledElement {
        private StringExpression textExpression;

        protected CompiledErrorElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            // Never returns normally; the elements after this one in the same body are not reached
            // unless the exception is caught further up.
            throw new RCMLRuntimeException(textExpression.evaluate(aContext));
        }
    }
}
