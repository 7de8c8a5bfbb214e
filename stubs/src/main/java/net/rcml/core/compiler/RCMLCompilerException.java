// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler;

import net.rcml.core.RCMLException;

public class RCMLCompilerException extends RCMLException {
    public RCMLCompilerException(String aMessage) {
        super(aMessage);
    }

    public RCMLCompilerException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
