// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.common;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * Compiles the elements of one tag.
 */
public abstract class AbstractElementCompiler {

    public abstract void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException;

    /**
     * One compiled element; interpret runs it.
     */
    public static abstract class AbstractCompiledElement {
        private final RCMLElement element;

        protected AbstractCompiledElement(RCMLElement aElement) {
            element = aElement;
        }

        public abstract void interpret(InterpreterContext aContext) throws RCMLRuntimeException;

        /**
         * Binds aObject as the interpreter property named by the element's id attribute (none: nothing
         * happens). A name already bound is an error.
         */
        protected void registerElementObject(InterpreterContext aContext, Object aObject) throws RCMLRuntimeException {
            register(aContext, aObject, false);
        }

        protected void replaceAndRegisterElementObject(InterpreterContext aContext, Object aObject) throws RCMLRuntimeException {
            register(aContext, aObject, true);
        }

        private void register(InterpreterContext aContext, Object aObject, boolean aReplace) throws RCMLRuntimeException {
            RCMLAttribute id = element.attribute("id");
            if (id == null) {
                return;
            }
            Interpreter interpreter = aContext.getInterpreter();
            if (!aReplace && interpreter.getProperty(id.getValue()) != null) {
                throw new RCMLRuntimeException("object with id '" + id.getValue() + "' is already registered");
            }
            interpreter.defineProperty(id.getValue(), aObject);
        }
    }
}
