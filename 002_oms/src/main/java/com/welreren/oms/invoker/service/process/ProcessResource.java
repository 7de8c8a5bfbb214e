package com.welreren.oms.invoker.service.process;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable pair of a resource ID and a lock ID.
 */
public class ProcessResource
{
    private final String resourceID;
    private final long lockID;

    public ProcessResource(@NotNull String aResource, long aLockID)
    {
        resourceID = aResource;
        lockID = aLockID;
    }

    public long getLockID()
    {
        return lockID;
    }

    public @NotNull String getResourceID()
    {
        return resourceID;
    }

    @Override
    public @NotNull String toString()
    {
        // Rendered as "resourceID : lockID".
        return resourceID + " : " + lockID;
    }
}
