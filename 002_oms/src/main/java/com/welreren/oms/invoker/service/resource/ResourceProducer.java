package com.welreren.oms.invoker.service.resource;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * One producing session: transfer the file, then end with commit, which returns the new resource's
 * locator, or with rollback.
 */
public interface ResourceProducer {
    /**
     * build result-resource from the given file:
     * transfer all bytes from the given file to the real resource
     */
    @NotNull void transfer(@NotNull File aResultFile) throws IOException;

    /**
     * finish resource-producing session
     */
    @NotNull ResourceLocator commit () throws IOException;
    /**
     * Discards what the session transferred so far, instead of committing.
     */
    void rollback () throws IOException;

    /**
     * method for parties who not following general contract (do not call commit/rollback) or
     * application gracefully shutdown and must release resources held by invoker (like additional
     * sessions and connections)
     */
    void interrupt () throws IOException;
}
