/*
 * Carries the outcome of a production bundle fetch: the bundle, its directory, a cache-hit flag
 * and the key used to find it. ProductionBundleFetcher builds it with exactly one of contract or
 * link name set and the other null. A caller can therefore tell which lookup produced it.
 */
package com.welreren.oms.invoker.rs.production;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductionBundleFetchResult {
    @NotNull
    private RSProductionBundle productionBundle;
    @NotNull
    private Path productionBundleDir;
    /**
     * Null in results from the link-name lookup.
     */
    @Nullable
    private String contract;
    /**
     * Null in results from the contract lookup.
     */
    @Nullable
    private String linkName;
    private final boolean cacheHit;

    public ProductionBundleFetchResult( @NotNull RSProductionBundle aProductionBundle,
                                        @NotNull Path aProductionBundleDir,
                                        @Nullable String aContract,
                                        @Nullable String aLinkName,
                                        boolean aCacheHit )
    {
        productionBundle = aProductionBundle;
        productionBundleDir = aProductionBundleDir;
        contract = aContract;
        linkName = aLinkName;
        cacheHit = aCacheHit;
    }

    @NotNull
    public RSProductionBundle getProductionBundle() {
        return productionBundle;
    }

    @NotNull
    public Path getProductionBundleDir() {
        return productionBundleDir;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }

    @Nullable
    public String getDocxworldContract() {
        return contract;
    }

    @Nullable
    public String getProductionBundleLinkName() {
        return linkName;
    }
}
