package com.welreren.oms.invoker.service.info;

import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * BPMO system information services<p>
 */
public interface SystemInfoService {

    /**
     * Application properties
     * @return never null
     */
    @NotNull Properties getProperties();

    /**
     * Current node information
     * @return never NULL
     * @throws SystemInfoServiceException internal error
     */
    @NotNull SystemInfo getSystemInfo() throws SystemInfoServiceException;

    /**
     * Return SystemVersion
     * @return never null
     * @throws SystemInfoServiceException internal error
     */
    @NotNull SystemVersion getSystemVersion() throws SystemInfoServiceException;

    /**
     * Return server descriptor
     * @return never null
     * @throws SystemInfoServiceException internal error
     */
    @NotNull EOMSServerDescriptor getServerDescriptor() throws SystemInfoServiceException;
    
    /**
     * Monitor state data of this system
     * @return monitor data, may be NULL
     */
    @Nullable SystemInfoMonitorData getMonitorData();
    
    /**
     * 
     * @param aListener non-null listener of the SystemInfo changes
     */
    void addListener(@NotNull SystemInfoServiceListener aListener);
    
    /**
     * 
     * @param aListener non-null listener of the SystemInfo changes
     */
    void removeListener(@NotNull SystemInfoServiceListener aListener);
    
}
