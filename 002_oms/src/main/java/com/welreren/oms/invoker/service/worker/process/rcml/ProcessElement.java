/*
 * Handles the process tag. compile compiles the child elements once, in the process-body language.
 * interpret builds a ProcessInstance that holds this compiled body, the evaluated id as its name
 * and the still unevaluated mode expression, and then registers that instance as the element's
 * object. The body does not run during this interpretation; the element only prepares the
 * instance.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * Compiles <process id [mode]> with its body in the "process_body" language. Interpreting it
 * registers a ProcessInstance under the id; the worker runs that instance later.
 */
public class ProcessElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledProcessElement process = new CompiledProcessElement(aElement);
        process.idExpression = new StringExpression(aElement.requiredAttribute("id"));
        // Optional, and stored as an expression instead of a value; ShutdownUtil resolves the mode
        // later through getExecutionMode with a context.
        process.modeExpression = new StringExpression(aElement.attribute("mode"));
        // Compiled once at compile time, so every interpretation of this element hands the same
        // CompilerOutput to its new instance.
        process.body = aContext.compileChildren(aElement, ProcessLanguage.PROCESS_BODY_LANGUAGE);
        aContext.addCompiledElement(process);
    }

    static class CompiledProcessElement extends AbstractCompiledElement {
        private StringExpression idExpression;
        private StringExpression modeExpression;
        private CompilerOutput body;

        protected CompiledProcessElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            ProcessInstance processInstance = new ProcessInstance();
            // The id is evaluated now, so the name reflects the context at the moment the element
            // is interpreted.
            processInstance.setName(idExpression.evaluate(aContext));
            processInstance.setCompiled(body);
            processInstance.setExecutionModeExpression(modeExpression);
            // Each interpretation creates and registers a new instance.
            registerElementObject(aContext, processInstance);
        }
    }
}
