/*
 * Holds the metadata of one production bundle as returned by the production bundle endpoint. It
 * carries the bundle ID, the transaction API version, a schema name with an optional schema
 * version, and a list of environment descriptors. Every field is final and has only a getter, so
 * the object does not change after it is built.
 */
package com.welreren.oms.invoker.rs.production;

import com.welreren.oms.invoker.rs.Bundle;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a REST response structure for the endpoint for fetching production bundles (production/bundle)
 */
@SuppressWarnings("unused")
public class RSProductionBundle implements Bundle
{
    @NotNull private final String id;
    @NotNull private final String txApiVersion;
    @NotNull private final String schemaName;
    /**
     * Callers of getSchemaVersion must handle null, unlike the other getters, which are all
     * annotated NotNull.
     */
    @Nullable private final String schemaVersion;             // may be absent
    @NotNull private final List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors;

    @Override //=========================================================================================================
    @NotNull public String getID() { return id; }
//=====================================================================================================================

    public RSProductionBundle(@NotNull final String aId,
                              @NotNull final String aTxApiVersion,
                              @NotNull final String aSchemaName,
                              @Nullable final String aSchemaVersion,
                              @NotNull final List<RSProductionBundleEnvironmentDescriptor> aEnvironmentDescriptors)
    {
        this.id = aId;
        this.txApiVersion = aTxApiVersion;
        this.schemaName = aSchemaName;
        this.schemaVersion = aSchemaVersion;
        // The list is stored as given, not copied, so getEnvironmentDescriptors returns the same
        // list object the caller supplied.
        this.environmentDescriptors = aEnvironmentDescriptors;
    }

    @NotNull
    public String getTxApiVersion() { return txApiVersion; }

    @NotNull
    public String getSchemaName() { return schemaName; }

    @Nullable
    public String getSchemaVersion() { return schemaVersion; }

    @NotNull
    public List<RSProductionBundleEnvironmentDescriptor> getEnvironmentDescriptors() { return environmentDescriptors; }
}
