/*
 * Loads a Registry from JSON obtained through a reader supplier. The Gson instance has
 * RegistryDeserializer registered, so the default servers are merged into each parsed registry.
 * Both read paths fall back to a registry that holds only the default servers and no groups.
 */
package com.welreren.oms.invoker.rs.registry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welreren.oms.ThrowingSupplier;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Reads Registry from JSON file/or a stream */
public class JSONReader
{
    private final ThrowingSupplier<Reader, IOException> readerSupplier;
    private final Map<String, ServerDescriptor> defaultServers;
    private final Gson gson;

    public JSONReader(@NotNull final ThrowingSupplier<Reader, IOException> aReaderSupplier,
                      @NotNull final Map<String, ServerDescriptor> aDefaultServers)
    {
        readerSupplier = aReaderSupplier;
        defaultServers = aDefaultServers;

        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Registry.class, new RegistryDeserializer(defaultServers));
        // The Gson instance is built once here and reused by every read call.
        gson = builder.create();
    }

    @NotNull
    public Registry read()
        throws IOException
    {
        // A new reader is taken from the supplier on each call and closed by try-with-resources,
        // even when parsing throws.
        try (final Reader reader = readerSupplier.get())
        {
            final Registry registry = gson.fromJson(reader, Registry.class);
            // Gson yields null for an input with no JSON value, for example an empty file. That
            // case returns the default servers and an empty group map.
            return registry != null ? registry : new Registry(defaultServers, Collections.emptyMap());
        }
    }

    /** WARNING: Does not throw exception if reading fails. Returns a registry with the default servers only instead. */
    @NotNull
    public Registry readSilently()
    {
        try
        {
            return read();
        }
        catch (IOException e)
        {
            // Only IOException is caught here, such as one raised while obtaining or closing the
            // reader. Runtime parse errors, including the JsonParseException for an undefined
            // group member, still propagate.
            return new Registry(defaultServers, Collections.emptyMap());
        }
    }
}
