// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.interpreter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.rcml.core.RCMLInterruptedException;
import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler.AbstractCompiledElement;
import net.rcml.core.compiler.CompilerOutput;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Properties live in a Rhino scope; scripts run in it. The root scope holds the sealed standard
 * objects and is shared by all threads; a child's scope has its parent's scope as prototype.
 */
public class InterpreterImpl implements Interpreter {
    private static final InterpreterImpl ROOT;

    static {
        try (Context cx = Context.enter()) {
            ROOT = new InterpreterImpl(cx.initStandardObjects(null, true));
        }
    }

    final Set<InterruptedListener> listeners = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final Scriptable scope;
    private volatile boolean interrupted;

    private InterpreterImpl(Scriptable aScope) {
        scope = aScope;
    }

    public static Interpreter getRootInterpreter() {
        return ROOT;
    }

    @Override
    public Interpreter createChildInterpreter(boolean aInheritProperties) {
        try (Context cx = Context.enter()) {
            Scriptable child = cx.newObject(ROOT.scope);
            child.setPrototype(aInheritProperties ? scope : ROOT.scope);
            child.setParentScope(null);
            return new InterpreterImpl(child);
        }
    }

    /**
     * Runs the elements in order on this thread. An element that is an InterruptedListener hears
     * interrupts while it runs. Once interrupted, no further element starts and interpret throws
     * RCMLInterruptedException.
     */
    @Override
    public void interpret(CompilerOutput aOutput, InterpreterAdaptable aAdaptable) throws RCMLRuntimeException {
        InterpreterContext context = new InterpreterContext(this, aAdaptable);
        for (AbstractCompiledElement element : aOutput.getElements()) {
            boolean listener = element instanceof InterruptedListener;
            if (listener) {
                listeners.add((InterruptedListener) element);
            }
            try {
                checkInterrupted();
                element.interpret(context);
            } finally {
                if (listener) {
                    listeners.remove(element);
                }
            }
        }
        checkInterrupted();
    }

    private void checkInterrupted() throws RCMLInterruptedException {
        if (interrupted) {
            throw new RCMLInterruptedException("interrupted");
        }
    }

    @Override
    public void interrupt() {
        interrupted = true;
        InterruptedListener[] snapshot;
        synchronized (listeners) {
            snapshot = listeners.toArray(new InterruptedListener[0]);
        }
        for (InterruptedListener listener : snapshot) {
            listener.onInterrupt();
        }
    }

    @Override
    public Object getProperty(String aName) {
        Object value = ScriptableObject.getProperty(scope, aName);
        return value == Scriptable.NOT_FOUND ? null : unwrap(value);
    }

    @Override
    public void defineProperty(String aName, Object aValue) {
        try (Context cx = Context.enter()) {
            ScriptableObject.putProperty(scope, aName, Context.javaToJS(aValue, scope, cx));
        }
    }

    @Override
    public Object executeScript(ScriptBlock aScript) throws RCMLRuntimeException {
        try (Context cx = Context.enter()) {
            return unwrap(cx.evaluateString(scope, aScript.getScript(), aScript.getSource(), 1, null));
        } catch (RhinoException e) {
            throw new RCMLRuntimeException("script error in [" + aScript.getScript() + "]: " + e.getMessage(), e);
        }
    }

    private static Object unwrap(Object aValue) {
        if (aValue instanceof Wrapper) {
            return ((Wrapper) aValue).unwrap();
        }
        if (aValue instanceof Undefined) {
            return null;
        }
        return aValue instanceof CharSequence ? aValue.toString() : aValue;
    }
}
