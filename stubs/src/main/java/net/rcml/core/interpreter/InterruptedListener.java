// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.interpreter;

public interface InterruptedListener {
    void onInterrupt();
}
