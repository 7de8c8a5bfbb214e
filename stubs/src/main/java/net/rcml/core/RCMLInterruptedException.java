// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core;

public class RCMLInterruptedException extends RCMLRuntimeException {
    public RCMLInterruptedException(String aMessage) {
        super(aMessage);
    }
}
