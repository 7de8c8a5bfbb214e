/*
 * Accepts the rw-response tag at compile time without reading any attributes or children, and
 * leaves the failure to interpretation.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.rw;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * The "rw-response" tag is registered, but this worker has no implementation of it: a process
 * that reaches it fails.
 */
public class RWResponseElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) {
        // Compiling always succeeds, so a process that contains this tag still compiles and fails
        // only if execution reaches the tag.
        aContext.addCompiledElement(new CompiledRWResponseElement(aElement));
    }

    static class CompiledRWResponseElement extends AbstractCompiledElement {
        protected CompiledRWResponseElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            // Always throws, with a fixed message that does not depend on the element's
            // attributes.
            throw new RCMLRuntimeException("rw-response is not supported by this worker");
        }
    }
}
