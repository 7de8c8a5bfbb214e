// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.interpreter;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.compiler.CompilerOutput;

public interface Interpreter {
    void interpret(CompilerOutput aOutput, InterpreterAdaptable aAdaptable) throws RCMLRuntimeException;

    Object getProperty(String aName);

    void defineProperty(String aName, Object aValue);

    Object executeScript(ScriptBlock aScript) throws RCMLRuntimeException;

    void interrupt();

    Interpreter createChildInterpreter(boolean aInheritProperties);
}
