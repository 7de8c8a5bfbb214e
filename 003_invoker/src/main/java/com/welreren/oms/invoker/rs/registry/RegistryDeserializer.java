/*
 * Converts a registry JSON object into a Registry. It starts from a copy of the default servers
 * and overlays each entry of the "servers" object, so a JSON server with the same ID replaces a
 * default one. It then resolves each group's array of server IDs against that merged map, which
 * lets a group name a default server. An ID missing from the map aborts parsing with
 * JsonParseException.
 */
package com.welreren.oms.invoker.rs.registry;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegistryDeserializer implements JsonDeserializer<Registry>
{
    private final Map<String, ServerDescriptor> defaultServers;


//=====================================================================================================================
    public RegistryDeserializer(@NotNull final Map<String, ServerDescriptor> aDefaultServers)
    {
        defaultServers = aDefaultServers;
    }
//=====================================================================================================================

    @Override @NotNull
    public Registry deserialize(final JsonElement aJsonElement, final Type aTypeOfT, final JsonDeserializationContext aContext)
        throws JsonParseException
    {
        final JsonObject json = aJsonElement.getAsJsonObject();

        //parsing systems
        final Map<String, ServerDescriptor> servers = new HashMap<>(defaultServers); //copying default systems in this map ...
        servers.putAll(json.getAsJsonObject("servers").entrySet().stream().collect(HashMap<String, ServerDescriptor>::new,
            (aMap, aEntry) ->
            {
                final JsonObject obj = aEntry.getValue().getAsJsonObject();
                final JsonElement ssl = obj.get("ssl");
                final JsonElement maxConnections = obj.get("maxConnections");
                final JsonElement failOnConcurrentFetch = obj.get("failOnConcurrentFetch");
                // The uri, user and password members are read unconditionally, so each server
                // entry must have them. A missing maxConnections becomes -1, a missing ssl becomes
                // "", a missing failOnConcurrentFetch becomes false, and a missing timeout becomes
                // null.
                final ServerDescriptor server =
                        new ServerDescriptor(aEntry.getKey(),
                                             URI.create(obj.get("uri").getAsString()),
                                             obj.get("user").getAsString(),
                                             obj.get("password").getAsString(),
                                             maxConnections != null ? maxConnections.getAsInt() : -1,
                                             parseDuration(obj.get("timeout")),
                                             ssl != null ? ssl.getAsString() : "",
                                             failOnConcurrentFetch != null && failOnConcurrentFetch.getAsBoolean());
                // The map key is the JSON member name, which is also passed as the descriptor ID.
                aMap.put(server.getID(), server);
            },
            HashMap::putAll));

        final Map<String, ServerGroupDescriptor> groups = new HashMap<>();

        //parsing groups
        final JsonElement groupsElement = json.get("groups");
        // Groups are optional, and without them the registry gets an empty group map.
        if (groupsElement != null)
        {
            groupsElement.getAsJsonObject().entrySet().forEach(aEntry ->
            {
                final List<ServerDescriptor> groupServers = new ArrayList<>();
                // Members are added in JSON array order, and a repeated ID adds the same
                // descriptor twice.
                aEntry.getValue().getAsJsonArray().forEach(aIDObj ->
                {
                    final String id = aIDObj.getAsString();
                    // The lookup runs against the merged map, so both JSON-defined and default
                    // servers can be group members.
                    final ServerDescriptor system = servers.get(id);
                    if (system == null)
                        throw new JsonParseException("Server '" + id + "' is not defined");
                    groupServers.add(system);
                });
                final ServerGroupDescriptor group = new ServerGroupDescriptor(aEntry.getKey(), groupServers);
                groups.put(group.getID(), new ServerGroupDescriptor(aEntry.getKey(), groupServers));
            });
        }

        return new Registry(servers, groups);
    }

    /** Numbers are read as milliseconds, other values as ISO-8601 durations */
    private static @Nullable Duration parseDuration(@Nullable final JsonElement aDuration)
    {
        @Nullable Duration result;
        if (aDuration != null)
        {
            // A JSON number is read as milliseconds, so 30000 becomes 30 seconds. Any other value
            // goes through Duration.parse, so "PT30S" also becomes 30 seconds. A string that is
            // not ISO-8601 throws DateTimeParseException.
            if (aDuration.isJsonPrimitive() && aDuration.getAsJsonPrimitive().isNumber())
                result = Duration.ofMillis(aDuration.getAsLong());
            else
                result = Duration.parse(aDuration.getAsString());
        }
        else
        {
            result = null;
        }
        return result;
    }
}
