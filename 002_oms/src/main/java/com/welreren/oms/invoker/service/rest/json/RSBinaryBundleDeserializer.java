/*
 * Turns a JSON object into an RSBinaryBundle for Gson: four string fields are read directly, and
 * the "supportedRuntimeEnvironments" string array is deserialized through the context and
 * collected into a set.
 */
package com.welreren.oms.invoker.service.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundle;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RSBinaryBundleDeserializer implements JsonDeserializer<RSBinaryBundle> {
    @NotNull
    @Override
    public RSBinaryBundle deserialize(@NotNull JsonElement aJsonElement,
                                      @NotNull Type aType,
                                      @NotNull JsonDeserializationContext aContext) throws JsonParseException {
        // Input that is not a JSON object fails here with an IllegalStateException from Gson.
        JsonObject json = aJsonElement.getAsJsonObject();

        // A missing key makes json.get return null, so the chained getAsString fails with a
        // NullPointerException before requireNonNull is reached.
        return new RSBinaryBundle(Objects.requireNonNull(json.get("id").getAsString()),
                                  Objects.requireNonNull(json.get("apiVersion").getAsString()),
                                  Objects.requireNonNull(json.get("cmd").getAsString()),
                                  Objects.requireNonNull(json.get("args").getAsString()),
                                  new HashSet<>(Arrays.asList(Objects.requireNonNull(aContext.deserialize(
                                      json.get("supportedRuntimeEnvironments"),
                                      String[].class)))));
    }
}
