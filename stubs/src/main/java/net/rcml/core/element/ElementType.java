// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.element;

import net.rcml.core.common.AbstractElementCompiler;

public class ElementType {
    private final String tag;
    private final AbstractElementCompiler compiler;

    public ElementType(String aTag, AbstractElementCompiler aCompiler) {
        tag = aTag;
        compiler = aCompiler;
    }

    public String getTag() {
        return tag;
    }

    public AbstractElementCompiler getCompiler() {
        return compiler;
    }
}
