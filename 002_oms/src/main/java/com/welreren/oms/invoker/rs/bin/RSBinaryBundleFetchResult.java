/*
 * Carries what a binary bundle fetch produced: the bundle, the directory it was placed in, and
 * whether a cache supplied it.
 */
package com.welreren.oms.invoker.rs.bin;

import java.io.File;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class RSBinaryBundleFetchResult {
    @NotNull
    private final RSBinaryBundle bundle;
    @NotNull
    private final Path bundleDir;
    private final boolean isCacheHit;

    public RSBinaryBundleFetchResult( @NotNull RSBinaryBundle aBinaryBundle,
                                      @NotNull Path aBundleDir,
                                      boolean aIsCacheHit )
    {
        bundle = aBinaryBundle;
        bundleDir = aBundleDir;
        isCacheHit = aIsCacheHit;
    }

    @NotNull
    public RSBinaryBundle getBinaryBundle() {
        return bundle;
    }

    @NotNull
    public File getBinaryBundleDir() {
        // Converted from the stored Path on every call.
        return bundleDir.toFile();
    }

    public boolean isCacheHit() {
        return isCacheHit;
    }
}
