/*
 * Creates a temporary file with the prefix processBundle on construction and exposes it as the
 * bundle's root; a failure to create it becomes an RCMLRuntimeException.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;

public class ProcessBundle {

    private final File m_ProcessRoot;

    public ProcessBundle() throws RCMLRuntimeException {
        try {
            m_ProcessRoot = File.createTempFile("processBundle", "");
        } catch (Exception e) {
            throw new RCMLRuntimeException("can't create process-bundler temp-file", e);
        }
    }

    public File getProcessRoot() {
        return m_ProcessRoot;
    }
}
