// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler;

import net.rcml.core.common.xml.RCMLElement;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * A compiler reads the document and compiles the children of its root (any name) in the given language.
 */
public class CompilerFactory {
    public static Compiler createCompiler(String aLanguage, CompilerListener aListener) {
        return aDocument -> {
            try {
                RCMLElement root = new RCMLElement(new SAXReader().read(aDocument).getRootElement());
                return new CompilerContext().compileChildren(root, aLanguage);
            } catch (DocumentException e) {
                throw new RCMLCompilerException("can not read " + aDocument + ": " + e.getMessage(), e);
            }
        };
    }
}
