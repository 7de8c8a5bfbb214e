/*
 * Contract for keeping worker descriptors in a registry: register stores one, update changes one
 * by ID from a property set, and unregister removes it. Lookup and listener members are optional,
 * and an implementation that keeps the defaults throws UnsupportedOperationException from them.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public interface WorkerRegistry {
    @NotNull
    WorkerDescriptor register(@NotNull WorkerDescriptor aDescriptor)
            throws WorkerRegistryException;

    /**
     * Takes the ID of a registered descriptor and returns the resulting descriptor.
     */
    @NotNull
    WorkerDescriptor update(long aID, @NotNull Properties aProperties)
            throws WorkerRegistryException;

    void unregister(long aID)
            throws WorkerRegistryException;

    // The members below are served by the server's WorkerRegistryImpl only; clients such as
    // WorkerRegistryRest keep the defaults.

    /**
     * Returns null for an unknown ID.
     */
    default WorkerDescriptor getByID(long aID) throws WorkerRegistryException {
        throw new UnsupportedOperationException();
    }

    default List<WorkerDescriptor> getAll() throws WorkerRegistryException {
        throw new UnsupportedOperationException();
    }

    default void addListener(WorkerRegistryListener aListener) {
        throw new UnsupportedOperationException();
    }

    default void removeListener(WorkerRegistryListener aListener) {
        throw new UnsupportedOperationException();
    }

    default boolean hasListener(WorkerRegistryListener aListener) {
        throw new UnsupportedOperationException();
    }
}
