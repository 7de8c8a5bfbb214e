/*
 * Describes a production bundle as returned by the service. It holds an id, a tx API version, a
 * schema name and an optional schema version. It also holds a list of environment descriptors,
 * each with a name, version and platform. All fields are final, and
 * RSProductionBundleEnvironmentDescriptor.select chooses one descriptor from the list for the
 * current OS.
 */
package com.welreren.oms.invoker.rs.production;

import com.welreren.oms.invoker.rs.RSEntityId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RSProductionBundle implements RSEntityId {
    @NotNull
    private final String id;
    @NotNull
    private final String txApiVersion;
    @NotNull
    private final String schemaName;
    /**
     * Only the schema version may be null, so callers must check it before use.
     */
    @Nullable
    private final String schemaVersion;
    @NotNull
    private final List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors;

    public RSProductionBundle( @NotNull String aId,
                               @NotNull String aTxApiVersion,
                               @NotNull String aSchemaName,
                               @Nullable String aSchemaVersion,
                               @NotNull List<RSProductionBundleEnvironmentDescriptor> aEnvironmentDescriptors )
    {
        id = aId;
        txApiVersion = aTxApiVersion;
        schemaName = aSchemaName;
        schemaVersion = aSchemaVersion;
        // The list is kept by reference, so the getter hands out this same instance.
        environmentDescriptors = aEnvironmentDescriptors;
    }

    @Override
    @NotNull
    public String getID() {
        return id;
    }

    @NotNull
    public String getTxApiVersion() {
        return txApiVersion;
    }

    @NotNull
    public String getSchemaName() {
        return schemaName;
    }

    @Nullable
    public String getSchemaVersion() {
        return schemaVersion;
    }

    @NotNull
    public List<RSProductionBundleEnvironmentDescriptor> getEnvironmentDescriptors() {
        return environmentDescriptors;
    }
}
