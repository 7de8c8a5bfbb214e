/*
 * Base type for resource addresses, with a parser that picks the concrete locator from the
 * string's leading prefix. Subclasses must define equality and hashing and must report the system
 * ID that registries use to route calls.
 */
package com.welreren.oms.invoker.service.resource;

import com.welreren.oms.invoker.service.resource.eoms.EOMSResourceLocator;
import com.welreren.oms.invoker.service.resource.local.LocalResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import org.jetbrains.annotations.NotNull;

public abstract class ResourceLocator {
    public abstract int hashCode();
    public abstract boolean equals(Object aOther);

    public abstract @NotNull String getSystem (String aDefaultSystemID);

    public static ResourceLocator valueOf(@NotNull String aStringRepresentation) {
        // The first matching prefix wins, so the order of these checks decides between prefixes
        // that overlap; a string with no known prefix is rejected with IllegalArgumentException.
        if (aStringRepresentation.startsWith(EOMSResourceLocator.PREFIX)) {
            return EOMSResourceLocator.valueOf(aStringRepresentation);
        } else if (aStringRepresentation.startsWith(SpoolerHTTPResourceLocator.PREFIX)) {
            return SpoolerHTTPResourceLocator.valueOf(aStringRepresentation);
        } else if (aStringRepresentation.startsWith(SpoolerResourceLocator.PREFIX)) {
            return SpoolerResourceLocator.valueOf(aStringRepresentation);
        } else if (aStringRepresentation.startsWith(LocalResourceLocator.PREFIX)) {
            return LocalResourceLocator.valueOf(aStringRepresentation);
        } else {
            throw new IllegalArgumentException("unknown resource-type: " + aStringRepresentation);
        }
    }
}
