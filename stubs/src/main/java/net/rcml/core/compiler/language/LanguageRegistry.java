// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler.language;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.rcml.core.RCMLException;
import net.rcml.core.element.ElementType;

/**
 * Languages by name. The base language "rcml" exists from the start and holds no elements.
 */
public class LanguageRegistry {
    private static final LanguageRegistry INSTANCE = new LanguageRegistry();

    private final Map<String, Language> languages = new ConcurrentHashMap<>();

    private LanguageRegistry() {
        languages.put("rcml", new Language(null));
    }

    public static LanguageRegistry getInstance() {
        return INSTANCE;
    }

    public Language createLanguage(String aName, String aParent) throws RCMLException {
        Language parent = languages.get(aParent);
        if (parent == null) {
            throw new RCMLException("unknown parent language: " + aParent);
        }
        Language language = new Language(parent);
        languages.put(aName, language);
        return language;
    }

    public void removeLanguage(String aName) {
        languages.remove(aName);
    }

    /**
     * Returns null when the language or the tag is unknown.
     */
    public ElementType findElement(String aLanguage, String aTag) {
        Language language = languages.get(aLanguage);
        return language != null ? language.findElement(aTag) : null;
    }
}
