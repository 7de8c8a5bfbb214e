/*
 * Plain bean for a server's name, version, database and properties. Every field starts null, and
 * each getter returns exactly what its setter stored, with no checks or copying.
 */
package com.welreren.oms.invoker.service.info;

import java.util.Properties;

/**
 * Name, version, database and runtime properties of this server.
 */
public class EOMSServerDescriptor {
    private String name;
    private String version;
    private String database;
    /**
     * Stored by reference, so later changes to the same Properties object show through
     * getProperties.
     */
    private Properties properties;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String aVersion) {
        version = aVersion;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String aDatabase) {
        database = aDatabase;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties aProperties) {
        properties = aProperties;
    }
}
