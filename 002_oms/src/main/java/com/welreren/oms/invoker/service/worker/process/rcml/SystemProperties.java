package com.welreren.oms.invoker.service.worker.process.rcml;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The "properties" object of a process script: properties['java.io.tmpdir'] reads the system property.
 */
public class SystemProperties extends ScriptableObject {
    private static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "SystemProperties";
    }

    @Override
    public Object get(String aName, Scriptable aStart) {
        return System.getProperty(aName);
    }
}
