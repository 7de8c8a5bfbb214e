// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core;

public class RCMLException extends Exception {
    public RCMLException(String aMessage) {
        super(aMessage);
    }

    public RCMLException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    public RCMLException(Throwable aCause) {
        super(aCause);
    }
}
