package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.compiler.CompilerListener;

/**
 * Listener handed to the compiler of the "process" language; it takes no action of its own.
 */
public class ProcessCompilerListener implements CompilerListener {
}
