// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler;

import java.util.ArrayList;
import java.util.List;

import net.rcml.core.common.AbstractElementCompiler.AbstractCompiledElement;

/**
 * The compiled elements in document order.
 */
public class CompilerOutput {
    private final List<AbstractCompiledElement> elements = new ArrayList<>();

    public List<AbstractCompiledElement> getElements() {
        return elements;
    }
}
