/*
 * Immutable result of a fetch: the locator, the local file with its content, and whether that file
 * is shared, which ResourceFetcherImpl.release reads to decide whether to delete it.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.File;

public class FetchedResource {
    private final ResourceLocator locator;
    private final File file;
    private final boolean shared;

    public FetchedResource(ResourceLocator aLocator, File aFile, boolean aSharedResource) {
        locator = aLocator;
        file = aFile;
        shared = aSharedResource;
    }

    /**
     * Form used for a fresh, non-shared copy.
     */
    public FetchedResource(ResourceLocator aLocator, File aFile) {
        this(aLocator, aFile, false);
    }

    public File getFile () { return file; }
    public ResourceLocator getLocator() { return locator; }

    public boolean isShared() {
        return shared;
    }

    public String toString () {
        return "locator[" + locator.toString() + "] -> file[" + file.getAbsolutePath() + "] -> shared[" + shared + "]";
    }
}
