/*
 * Declares one method returning a non-null Properties set.
 */
package com.welreren.oms.invoker.spring;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public interface EOMSPropertiesProvider {

    @NotNull
    Properties getProperties();
}
