package com.welreren.oms.invoker.service.worker;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * The lifecycle of a worker descriptor: register it, then update or unregister it by its ID.
 */
public interface WorkerRegistry {
    @NotNull
    WorkerDescriptor register(@NotNull WorkerDescriptor aDescriptor)
            throws WorkerRegistryException;

    @NotNull
    WorkerDescriptor update(long aID, @NotNull Properties aProperties)
            throws WorkerRegistryException;

    void unregister(long aID)
            throws WorkerRegistryException;
}
