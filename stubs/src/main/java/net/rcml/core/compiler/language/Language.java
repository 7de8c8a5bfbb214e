// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler.language;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.rcml.core.RCMLException;
import net.rcml.core.element.ElementType;

/**
 * Element types by tag; a tag not found here is looked up in the parent language.
 */
public class Language {
    private final Language parent;
    private final Map<String, ElementType> elements = new ConcurrentHashMap<>();

    Language(Language aParent) {
        parent = aParent;
    }

    public void registerElement(ElementType aType) throws RCMLException {
        if (elements.putIfAbsent(aType.getTag(), aType) != null) {
            throw new RCMLException("element <" + aType.getTag() + "> is already registered");
        }
    }

    ElementType findElement(String aTag) {
        ElementType type = elements.get(aTag);
        return type == null && parent != null ? parent.findElement(aTag) : type;
    }
}
