// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler;

import java.net.URL;

public interface Compiler {
    CompilerOutput compile(URL aDocument) throws RCMLCompilerException;
}
