// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.common.xml;

public class RCMLAttribute {
    private final String value;

    RCMLAttribute(String aValue) {
        value = aValue;
    }

    public String getValue() {
        return value;
    }
}
