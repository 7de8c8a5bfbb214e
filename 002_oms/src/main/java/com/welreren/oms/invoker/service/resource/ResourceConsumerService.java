/*
 * Per-system operations on existing resources; registries route each call by the locator's system
 * ID, and fetchers start from getResourceProperties.
 */
package com.welreren.oms.invoker.service.resource;

public interface ResourceConsumerService {
    void start();
    void stop();

    ResourceProperties getResourceProperties (ResourceLocator aResourceLocator) throws ResourceConsumerServiceException;

    String getMD5 (ResourceLocator aResourceLocator) throws ResourceConsumerServiceException;

    void delete (ResourceLocator aResourceLocator) throws ResourceConsumerServiceException;
}
