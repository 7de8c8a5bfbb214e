/*
 * Compiles a delete element: at compile time the required file attribute becomes an object
 * expression, and at interpretation that expression is evaluated to a File that is deleted only if
 * it exists, with any failure during the existence check or deletion wrapped in an
 * RCMLRuntimeException naming the file.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.util.FileUtils;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class DeleteElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledDeleteElement compiled = new CompiledDeleteElement(aElement);

        compiled.file = new ObjectExpression(aElement.requiredAttribute("file"));

        aContext.addCompiledElement(compiled);
    }

    class CompiledDeleteElement extends AbstractCompiledElement {

        private ObjectExpression file;

        protected CompiledDeleteElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            // The expression must yield a java.io.File; the cast runs before the try block, so a
            // wrong type surfaces as a ClassCastException rather than the wrapped error.
            File fileToDelete = (File) file.evaluate(aContext);
            try {
                // A file that does not exist is silently skipped; a null result from the
                // expression fails here and is reported through the catch below.
                if (fileToDelete.exists()) {
                    FileUtils.delete(fileToDelete);
                }
            } catch (Throwable t) {
                throw new RCMLRuntimeException("can not delete file: " + fileToDelete, t);
            }
        }
    }
}
