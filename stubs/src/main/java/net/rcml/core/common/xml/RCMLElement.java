// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.common.xml;

import java.util.ArrayList;
import java.util.List;

import net.rcml.core.compiler.RCMLCompilerException;

import org.dom4j.Element;

/**
 * An element of the parsed document.
 */
public class RCMLElement {
    private final Element element;

    public RCMLElement(Element aElement) {
        element = aElement;
    }

    public String getName() {
        return element.getName();
    }

    public String getText() {
        return element.getTextTrim();
    }

    public RCMLAttribute attribute(String aName) {
        String value = element.attributeValue(aName);
        return value != null ? new RCMLAttribute(value) : null;
    }

    public RCMLAttribute requiredAttribute(String aName) throws RCMLCompilerException {
        RCMLAttribute attribute = attribute(aName);
        if (attribute == null) {
            throw new RCMLCompilerException("<" + getName() + "> needs the attribute '" + aName + "'");
        }
        return attribute;
    }

    public RCMLElement element(String aName) {
        Element child = element.element(aName);
        return child != null ? new RCMLElement(child) : null;
    }

    public RCMLElement requiredElement(String aName) throws RCMLCompilerException {
        RCMLElement child = element(aName);
        if (child == null) {
            throw new RCMLCompilerException("<" + getName() + "> needs the element <" + aName + ">");
        }
        return child;
    }

    /**
     * The child elements named aName in document order; all child elements when aName is null.
     */
    public List<RCMLElement> elements(String aName) {
        List<RCMLElement> result = new ArrayList<>();
        for (Element child : aName != null ? element.elements(aName) : element.elements()) {
            result.add(new RCMLElement(child));
        }
        return result;
    }
}
