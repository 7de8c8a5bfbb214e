/*
 * Converts an RSProductionBundle to and from JSON, nesting its environment descriptors as an array
 * of objects handled by RSProductionBundleEnvironmentDescriptorTypeAdapter. write streams the four
 * scalar fields and then hands each descriptor to that adapter on the same writer. read parses the
 * object into a tree and rebuilds the array through a Gson instance that has the descriptor
 * adapter registered. Only schemaVersion is optional on read, through the getNullable helpers.
 */
package com.welreren.oms.invoker.service.rest.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welreren.oms.invoker.rs.production.RSProductionBundle;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Custom IO adapter for {@link RSProductionBundle}
 *
 */
public class RSProductionBundleTypeAdapter extends TypeAdapter<RSProductionBundle> {

    private static final String ID = "id";
    private static final String TX_API_VERSION = "txApiVersion";
    private static final String SCHEMA_NAME = "schemaName";
    private static final String SCHEMA_VERSION = "schemaVersion";
    private static final String ENVIRONMENT_DESCRIPTORS = "environmentDescriptors";

    /**
     * {@inheritDoc}
     */
    @Override public void write(@NotNull JsonWriter aOut, @NotNull RSProductionBundle aValue) throws IOException {

        aOut.beginObject();

        aOut.name(ID).value(aValue.getID());
        aOut.name(TX_API_VERSION).value(aValue.getTxApiVersion());
        aOut.name(SCHEMA_NAME).value(aValue.getSchemaName());
        // schemaVersion may be null here, in which case it is written as JSON null and read back
        // as null by getStringNullable.
        aOut.name(SCHEMA_VERSION).value(aValue.getSchemaVersion());

        aOut.name(ENVIRONMENT_DESCRIPTORS);
        aOut.beginArray();
        for (RSProductionBundleEnvironmentDescriptor ed : aValue.getEnvironmentDescriptors()) {
            // Writing into the same writer places each descriptor object directly inside the open
            // array, which is the shape read expects to parse.
            new RSProductionBundleEnvironmentDescriptorTypeAdapter().write(aOut, ed);
        }
        aOut.endArray();

        aOut.endObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override public RSProductionBundle read(@NotNull JsonReader aIn) throws IOException {

        JsonObject json = JsonParser.parseReader(aIn).getAsJsonObject();

        // A missing id, txApiVersion or schemaName fails with NullPointerException. A missing
        // descriptor array makes fromJson return null, so requireNonNull throws. The list from
        // Arrays.asList is fixed-size.
        return new RSProductionBundle(
                Objects.requireNonNull(json.get(ID).getAsString()),
                Objects.requireNonNull(json.get(TX_API_VERSION).getAsString()),
                Objects.requireNonNull(json.get(SCHEMA_NAME).getAsString()),
                getStringNullable(json, SCHEMA_VERSION),
                Arrays.asList(Objects.requireNonNull(new GsonBuilder().registerTypeAdapter(RSProductionBundleEnvironmentDescriptor.class, new RSProductionBundleEnvironmentDescriptorTypeAdapter()).create().fromJson(json.get(ENVIRONMENT_DESCRIPTORS), RSProductionBundleEnvironmentDescriptor[].class)))
        );
    }

    /**
     * Returns null for a null object, an absent key or a JSON null value, and otherwise applies
     * the extractor; e.g. {"schemaVersion":"2"} gives "2" while {"schemaVersion":null} gives null.
     */
    private static <T> @Nullable T getNullable(@Nullable JsonObject aJsonObject, @NotNull String aKey, @NotNull Function<JsonElement, T> aExtractor) {
        if (aJsonObject == null) return null;
        JsonElement json = aJsonObject.get(aKey);
        return (json == null || json.isJsonNull()) ? null : aExtractor.apply(json);
    }

    private static @Nullable String getStringNullable(@Nullable JsonObject aJsonObject, @NotNull String aKey)
    {
        return getNullable(aJsonObject, aKey, JsonElement::getAsString);
    }
}
