// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.interpreter;

/**
 * What a compiled element sees while it runs: the interpreter, its interrupt listeners and the adaptable
 * the run was given.
 */
public class InterpreterContext implements InterpreterAdaptable {
    private final InterpreterImpl interpreter;
    private final InterpreterAdaptable adaptable;

    InterpreterContext(InterpreterImpl aInterpreter, InterpreterAdaptable aAdaptable) {
        interpreter = aInterpreter;
        adaptable = aAdaptable;
    }

    public Interpreter getInterpreter() {
        return interpreter;
    }

    public void addInterruptListener(InterruptedListener aListener) {
        interpreter.listeners.add(aListener);
    }

    public void removeInterruptListener(InterruptedListener aListener) {
        interpreter.listeners.remove(aListener);
    }

    @Override
    public Object getAdapter(Class aAdapter) {
        return adaptable.getAdapter(aAdapter);
    }
}
