package com.welreren.oms.invoker.service.process;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pair of a resource ID and the ID of the lock held on it; a null lock ID means no lock.
 * Serializable, as the server stores the resources of a process as a blob.
 */
public class ProcessResource implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String resourceID;
    private Long lockID;

    public ProcessResource()
    {
    }

    public ProcessResource(@NotNull String aResource, @Nullable Long aLockID)
    {
        resourceID = aResource;
        lockID = aLockID;
    }

    public @Nullable Long getLockID()
    {
        return lockID;
    }

    public void setLockID(@Nullable Long aLockID)
    {
        lockID = aLockID;
    }

    public String getResourceID()
    {
        return resourceID;
    }

    public void setResourceID(String aResourceID)
    {
        resourceID = aResourceID;
    }

    @Override
    public @NotNull String toString()
    {
        // Rendered as "resourceID : lockID".
        return resourceID + " : " + lockID;
    }
}
