/*
 * Turns a JSON object into an RSProductionBundle for Gson. The fields "id", "txApiVersion" and
 * "schemaName" are required strings, and "schemaVersion" may be absent or null. The
 * "environmentDescriptors" array is handed to the context, which applies whatever deserializer is
 * registered for RSProductionBundleEnvironmentDescriptor to each element. Two static helpers carry
 * the null-tolerant lookup.
 */
package com.welreren.oms.invoker.service.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welreren.oms.invoker.rs.production.RSProductionBundle;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RSProductionBundleDeserializer implements JsonDeserializer<RSProductionBundle> {
    @NotNull
    @Override
    public RSProductionBundle deserialize(@NotNull JsonElement aJsonElement,
                                          @NotNull Type aType,
                                          @NotNull JsonDeserializationContext aContext) throws JsonParseException {
        JsonObject json = aJsonElement.getAsJsonObject();

        // Only schemaVersion goes through getStringNullable; each other string key must be present
        // and non-null, or the chained call throws.
        return new RSProductionBundle(Objects.requireNonNull(json.get("id").getAsString()),
                                      Objects.requireNonNull(json.get("txApiVersion").getAsString()),
                                      Objects.requireNonNull(json.get("schemaName").getAsString()),
                                      getStringNullable(json, "schemaVersion"),
                                      Arrays.asList(Objects.requireNonNull(aContext.deserialize(
                                          json.get("environmentDescriptors"),
                                          RSProductionBundleEnvironmentDescriptor[].class))));

    }

    /**
     * Gives null when the object is null, the key is missing, or the value is JSON null, and
     * otherwise applies the extractor; {"schemaVersion":null} and {} both give null.
     */
    @Nullable
    private static <T> T getNullable(@Nullable JsonObject aJsonObject,
                                     @NotNull String aKey,
                                     @NotNull Function<JsonElement, T> aExtractor) {
        if (aJsonObject == null)
            return null;

        JsonElement json = aJsonObject.get(aKey);

        return json == null || json.isJsonNull() ? null : aExtractor.apply(json);
    }

    /**
     * String form of getNullable; a non-primitive value, such as an object, still makes
     * getAsString throw.
     */
    @Nullable
    private static String getStringNullable(@Nullable JsonObject aJsonObject,
                                            @NotNull String aKey) {
        return getNullable(aJsonObject, aKey, JsonElement::getAsString);
    }
}
