// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler;

import net.rcml.core.common.AbstractElementCompiler.AbstractCompiledElement;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.language.LanguageRegistry;
import net.rcml.core.element.ElementType;

public class CompilerContext {
    private CompilerOutput output;

    public void addCompiledElement(AbstractCompiledElement aElement) {
        output.getElements().add(aElement);
    }

    /**
     * Compiles each child element of aParent, in order, by the compiler its tag has in aLanguage.
     */
    public CompilerOutput compileChildren(RCMLElement aParent, String aLanguage) throws RCMLCompilerException {
        CompilerOutput outer = output;
        output = new CompilerOutput();
        try {
            for (RCMLElement child : aParent.elements(null)) {
                ElementType type = LanguageRegistry.getInstance().findElement(aLanguage, child.getName());
                if (type == null) {
                    throw new RCMLCompilerException("unknown element <" + child.getName() + "> in language '" + aLanguage + "'");
                }
                type.getCompiler().compile(child, this);
            }
            return output;
        } finally {
            output = outer;
        }
    }
}
