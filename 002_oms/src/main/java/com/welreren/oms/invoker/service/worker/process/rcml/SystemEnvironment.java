/*
 * Rhino scriptable whose named property lookups return System.getenv of the name, which is Java
 * null for an unset variable.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The "environment" object of a process script: environment.HOME reads System.getenv("HOME").
 */
public class SystemEnvironment extends ScriptableObject {
    private static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "SystemEnvironment";
    }

    @Override
    public Object get(String aName, Scriptable aStart) {
        // Only the name-keyed get is overridden; indexed lookups such as environment[0] keep
        // ScriptableObject's default behavior.
        return System.getenv(aName);
    }
}
