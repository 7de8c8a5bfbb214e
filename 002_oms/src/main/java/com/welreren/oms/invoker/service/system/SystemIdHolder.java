/*
 * Immutable holder for one long id, the type that SystemServiceRest maps the XML "id" element to.
 */
package com.welreren.oms.invoker.service.system;

public class SystemIdHolder {
    private final long value;

    public SystemIdHolder(long aValue) {
        value = aValue;
    }

    public long getValue() {
        return value;
    }
}
