/*
 * Reads a properties resource once, during construction, and returns that same Properties instance
 * to every caller, so changes made through getProperties are seen by all readers such as the
 * resource registries.
 */
package com.welreren.oms.invoker.service.resource;

import com.welreren.oms.invoker.spring.EOMSPropertiesProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;

/**
 * loads properties from location
 */
public class PropertiesLoader implements EOMSPropertiesProvider {
    protected Log log = LogFactory.getLog(getClass());
    private @NotNull final Properties properties;

    public PropertiesLoader(@NotNull Resource aPropertiesResourceLocation) {
        properties = new Properties();

        try (InputStream in = aPropertiesResourceLocation.getInputStream()) {
            properties.load(in);
        } catch (IOException e) {
            // A read failure aborts construction with an unchecked exception, so no loader
            // instance exists without its properties.
            throw new IllegalStateException ("cannot read properties from[" + aPropertiesResourceLocation + "]", e);
        }
    }

    public Properties getProperties() {
        return properties;
    }
}
