/*
 * Holds the parsed servers keyed by ID and the server groups keyed by group name. Both maps are
 * stored and returned as given, without copies.
 */
package com.welreren.oms.invoker.rs.registry;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Contains parsed registry of servers and server groups */
public class Registry
{
    private final Map<String, ServerGroupDescriptor> groups; //[groupName][Descriptor]
    private final Map<String, ServerDescriptor> servers; //[systemID][Descriptor]

//=====================================================================================================================
    public Registry(@NotNull final Map<String, ServerDescriptor> aServers,
                    @NotNull final Map<String, ServerGroupDescriptor> aGroups)
    {
        servers = aServers;
        groups = aGroups;
    }

    /**
     * Uses fresh, empty mutable HashMaps, so callers can fill the registry through the getters.
     */
    public Registry() { this(new HashMap<>(), new HashMap<>()); }
//=====================================================================================================================

    @NotNull
    public Map<String, ServerDescriptor> getServers() { return servers; }

    @NotNull
    public Map<String, ServerGroupDescriptor> getGroups() { return groups; }

    /** Composes debug representation of the registry */
    @Override
    public @NotNull String toString()
    {
        // Prints only the map values, since each descriptor carries its own ID.
        return "systems: " + servers.values() + " **** groups: " + groups.values();
    }
}
