/*
 * Converts an RSProductionBundleEnvironmentDescriptor to and from a JSON object with five string
 * fields. write emits all five keys, while read builds the descriptor from name, version and
 * platform and then applies params and commandLine only when they hold a value.
 * RSProductionBundleTypeAdapter uses this adapter for each element of its environmentDescriptors
 * array.
 */
package com.welreren.oms.invoker.service.rest.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Custom IO adapter for {@link RSProductionBundleEnvironmentDescriptor}
 *
 */
public class RSProductionBundleEnvironmentDescriptorTypeAdapter extends TypeAdapter<RSProductionBundleEnvironmentDescriptor> {

    private static final String NAME = "name";
    private static final String VERSION = "version";
    private static final String PLATFORM = "platform";
    private static final String PARAMS = "params";
    private static final String COMMAND_LINE = "commandLine";

    /**
     * {@inheritDoc}
     */
    @Override public void write(@NotNull JsonWriter aOut, @NotNull RSProductionBundleEnvironmentDescriptor aValue) throws IOException {

        aOut.beginObject();

        aOut.name(NAME).value(aValue.getName());
        aOut.name(VERSION).value(aValue.getVersion());
        aOut.name(PLATFORM).value(aValue.getPlatform());
        // A null params or command line is written as a JSON null value, which read then skips
        // instead of passing it to the setter.
        aOut.name(PARAMS).value(aValue.getParams());
        aOut.name(COMMAND_LINE).value(aValue.getCommandLine());

        aOut.endObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override public RSProductionBundleEnvironmentDescriptor read(@NotNull JsonReader aIn) throws IOException {

        // parseReader consumes one complete JSON value, and anything other than an object fails in
        // getAsJsonObject with IllegalStateException.
        JsonObject json = JsonParser.parseReader(aIn).getAsJsonObject();

        // Name, version and platform go through the constructor and must be non-null strings.
        // Params and command line are set afterwards when present; absent or null keeps "".
        RSProductionBundleEnvironmentDescriptor result = new RSProductionBundleEnvironmentDescriptor(
                json.get(NAME).getAsString(),
                json.get(VERSION).getAsString(),
                json.get(PLATFORM).getAsString()
        );

        // The isJsonNull check is needed because getAsString on a JSON null throws rather than
        // returning null.
        if (json.has(PARAMS) && !json.get(PARAMS).isJsonNull())
            result.setParams(json.get(PARAMS).getAsString());
        if (json.has(COMMAND_LINE) && !json.get(COMMAND_LINE).isJsonNull())
            result.setCommandLine(json.get(COMMAND_LINE).getAsString());

        return result;
    }
}
