package com.welreren.oms.invoker.service.system;

public interface SystemService {
    /**
     * Returns the next id; any failure arrives as SystemServiceException.
     */
    long next() throws SystemServiceException;
}
