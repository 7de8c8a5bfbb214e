/*
 * One kind of work a worker asks for: a correlation ID, an available count and the properties that
 * select processes. ProcessConsumer sets the ID and empty properties and leaves available at 0.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.Properties;

public class WorkerCapability {
    private int correlationID;
    private int available;
    private Properties properties;

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int aAvailable) {
        available = aAvailable;
    }

    public int getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(int aCorrelationID) {
        correlationID = aCorrelationID;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties aProperties) {
        properties = aProperties;
    }
}
