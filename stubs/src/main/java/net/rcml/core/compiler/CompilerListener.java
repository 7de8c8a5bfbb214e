// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler;

/**
 * Handed to CompilerFactory with a compiler; the stand-in calls nothing on it.
 */
public interface CompilerListener {
}
