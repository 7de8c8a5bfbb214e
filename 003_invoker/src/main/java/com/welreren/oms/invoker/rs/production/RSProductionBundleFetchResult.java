/*
 * Wraps a fetched production bundle together with the local directory that holds its data and
 * whether the fetch was served from cache. It also records which lookup produced it.
 * fromDocxworldContract fills only the contract, and fromLinkName fills only the link name. The
 * two query subclasses in RSProductionBundleQuery each call one of these factories from
 * createResult.
 */
package com.welreren.oms.invoker.rs.production;

import com.welreren.oms.invoker.rs.BundleFetchResult;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result object of fetching {@link RSProductionBundle}
 */
@SuppressWarnings("unused")
public class RSProductionBundleFetchResult implements BundleFetchResult<RSProductionBundle>
{
    @NotNull private final RSProductionBundle bundle;
    @NotNull private final Path bundleDir;
    /**
     * Non-null only when the result was built through fromDocxworldContract, or directly with a
     * contract value.
     */
    @Nullable private final String contract;
    /**
     * Non-null only when the result was built through fromLinkName, or directly with a link name.
     */
    @Nullable private final String linkName;
    /**
     * Passed straight through from the fetch.
     */
    private final boolean cacheHit;


//=====================================================================================================================
    public RSProductionBundleFetchResult(@NotNull final RSProductionBundle aBundle,
                                         @NotNull final Path aBundleDir,
                                         @Nullable final String aContract,
                                         @Nullable final String aLinkName,
                                         final boolean aCacheHit)
    {
        bundle = aBundle;
        bundleDir = aBundleDir;
        contract = aContract;
        linkName = aLinkName;
        cacheHit = aCacheHit;
    }
//=====================================================================================================================

    /** Actual "production bundle" which was fetched within this fetch result */
    @Override @NotNull
    public RSProductionBundle getBundle() { return bundle; }

    /** Physical directory (native file system path) where production bundle data is located */
    @Override @NotNull
    public Path getBundleDir() { return bundleDir; }

    /** if true, requested production bundle already exists in local cache */
    @Override
    public boolean isCacheHit() { return cacheHit; }

    /**
     * Returns the contract source string of a DocxworldContract query, or null for a result
     * created by fromLinkName.
     */
    @Nullable
    public String getDocxworldContract() { return contract; }

    /**
     * Returns the link source string of a LinkName query, or null for a result created by
     * fromDocxworldContract.
     */
    @Nullable
    public String getProductionBundleLinkName() { return linkName; }

    public static @NotNull RSProductionBundleFetchResult fromDocxworldContract(@NotNull final RSProductionBundle aProductionBundle,
                                                                               @NotNull final Path aProductionBundleDir,
                                                                               @NotNull final String aContract,
                                                                               final boolean aCacheHit)
    {
        // Leaves linkName null, so getProductionBundleLinkName returns null for this result.
        return new RSProductionBundleFetchResult(aProductionBundle, aProductionBundleDir, aContract, null, aCacheHit);
    }

    public static @NotNull RSProductionBundleFetchResult fromLinkName(@NotNull final RSProductionBundle aProductionBundle,
                                                                      @NotNull final Path aProductionBundleDir,
                                                                      @NotNull final String aLinkName,
                                                                      final boolean aCacheHit)
    {
        // Leaves contract null, so getDocxworldContract returns null for this result.
        return new RSProductionBundleFetchResult(aProductionBundle, aProductionBundleDir, null, aLinkName, aCacheHit);
    }
}
