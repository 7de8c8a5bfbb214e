/*
 * Plain bean for version, vendor and properties. Fields start null and the setters store values as
 * given, the Properties by reference, so later changes to that object are seen through
 * getProperties.
 */
package com.welreren.oms.invoker.service.info;

import java.util.Properties;

/**
 * Version, vendor and runtime properties of the running server.
 */
public class SystemVersion {
    private String version;
    private String vendor;
    private Properties properties;

    public String getVersion() {
        return version;
    }

    public void setVersion(String aVersion) {
        version = aVersion;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String aVendor) {
        vendor = aVendor;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties aProperties) {
        properties = aProperties;
    }
}
