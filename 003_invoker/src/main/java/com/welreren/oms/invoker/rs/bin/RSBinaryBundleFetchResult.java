package com.welreren.oms.invoker.rs.bin;

import com.welreren.oms.invoker.rs.BundleFetchResult;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Result object of fetching {@link RSBinaryBundle}
 */
public class RSBinaryBundleFetchResult implements BundleFetchResult<RSBinaryBundle>
{
    /**
     * All three values are fixed at construction. This class only carries them to the caller.
     */
    @NotNull private final RSBinaryBundle bundle;
    @NotNull private final Path bundleDir;
    private final boolean isCacheHit;


//=====================================================================================================================
    public RSBinaryBundleFetchResult(@NotNull final RSBinaryBundle aBinaryBundle,
                                     @NotNull final Path aBundleDir,
                                     final boolean aIsCacheHit)
    {
        bundle = aBinaryBundle;
        bundleDir = aBundleDir;
        // The directory is kept as passed, and the cache flag is whatever the query reported.
        isCacheHit = aIsCacheHit;
    }
//=====================================================================================================================

    /** Actual "binary bundle" model instance that was fetched. */
    @NotNull
    @Override
    public RSBinaryBundle getBundle() { return bundle; }

    /** Physical directory (native file system path) where binary bundle data is located. */
    @NotNull
    @Override
    public Path getBundleDir() { return bundleDir; }

    /** If true, requested binary bundle already exists in local cache. */
    @Override
    public boolean isCacheHit() { return isCacheHit; }
}
