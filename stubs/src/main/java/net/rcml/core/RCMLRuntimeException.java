// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core;

public class RCMLRuntimeException extends RCMLException {
    public RCMLRuntimeException(String aMessage) {
        super(aMessage);
    }

    public RCMLRuntimeException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    public RCMLRuntimeException(Throwable aCause) {
        super(aCause);
    }
}
