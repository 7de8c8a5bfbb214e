/*
 * Names a group of servers with the ID taken from the registry JSON. Its list of descriptors is
 * kept in the order the group listed them, and the list is stored as given.
 */
package com.welreren.oms.invoker.rs.registry;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ServerGroupDescriptor
{
    private final String id;
    private final List<ServerDescriptor> servers; //Server descriptors of this group


//=====================================================================================================================
    public ServerGroupDescriptor(@NotNull final String aID, @NotNull final List<ServerDescriptor> aServers)
    {
        id = aID;
        servers = aServers;
    }
//=====================================================================================================================

    @NotNull
    public String getID() { return id; }

    @NotNull
    public List<ServerDescriptor> getServers() { return servers; }
}
