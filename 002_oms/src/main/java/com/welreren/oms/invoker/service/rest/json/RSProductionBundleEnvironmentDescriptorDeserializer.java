/*
 * Turns a JSON object into an RSProductionBundleEnvironmentDescriptor for Gson. Name, version and
 * platform go to the constructor, and params and commandLine are set afterwards through setters.
 */
package com.welreren.oms.invoker.service.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;

import java.lang.reflect.Type;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RSProductionBundleEnvironmentDescriptorDeserializer
                                                implements JsonDeserializer<RSProductionBundleEnvironmentDescriptor> {
    @NotNull
    @Override
    public RSProductionBundleEnvironmentDescriptor deserialize(@NotNull JsonElement aJsonElement,
                                                               @NotNull Type aType,
                                                               @NotNull JsonDeserializationContext aJsonDeserializationContext) throws JsonParseException {
        // Input that is not a JSON object fails here with an IllegalStateException.
        JsonObject json = aJsonElement.getAsJsonObject();
        // All three constructor keys are required: a missing key gives a NullPointerException from
        // the chained getAsString.
        RSProductionBundleEnvironmentDescriptor result =
            new RSProductionBundleEnvironmentDescriptor(Objects.requireNonNull(json.get("name").getAsString()),
                                                        Objects.requireNonNull(json.get("version").getAsString()),
                                                        Objects.requireNonNull(json.get("platform").getAsString()));

        // These two keys are required as well: a missing key throws a NullPointerException, and a
        // JSON null throws an UnsupportedOperationException from JsonNull.getAsString.
        result.setParams(json.get("params").getAsString());
        result.setCommandLine(json.get("commandLine").getAsString());

        return result;
    }
}
