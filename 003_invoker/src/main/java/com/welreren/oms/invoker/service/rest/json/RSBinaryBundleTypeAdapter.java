/*
 * Converts an RSBinaryBundle to and from one flat JSON object through Gson's streaming API. write
 * emits the id, apiVersion, cmd and args strings, then a supportedRuntimeEnvironments string
 * array. read parses the whole object into a tree and passes the same five values to the bundle
 * constructor. Both directions share the key constants, so renaming one changes the format on both
 * sides.
 */
package com.welreren.oms.invoker.service.rest.json;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

/**
 * Custom IO adapter for {@link RSBinaryBundle}
 *
 */
public class RSBinaryBundleTypeAdapter extends TypeAdapter<RSBinaryBundle> {

    private static final String ID = "id";
    private static final String API_VERSION = "apiVersion";
    private static final String CMD = "cmd";
    private static final String ARGS = "args";
    private static final String SUPPORTED_RUNTIME_ENVIRONMENTS = "supportedRuntimeEnvironments";

    /**
     * {@inheritDoc}
     */
    @Override public void write(JsonWriter out, RSBinaryBundle value) throws IOException {

        out.beginObject();

        out.name(ID).value(value.getID());
        out.name(API_VERSION).value(value.getBinaryApiVersion());
        out.name(CMD).value(value.getCmd());
        out.name(ARGS).value(value.getArgs());

        out.name(SUPPORTED_RUNTIME_ENVIRONMENTS);
        out.beginArray();
        // The array follows the collection's iteration order, but read collects it into a HashSet,
        // so order is not kept and duplicates collapse; e.g. ["a","a","b"] reads back as two
        // entries.
        for (String supportedRuntimeEnvironment : value.getSupportedRuntimeEnvironments()) {
            out.value(supportedRuntimeEnvironment);
        }
        out.endArray();

        out.endObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override public RSBinaryBundle read(JsonReader in) throws IOException {

        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();

        // A missing key makes json.get return null, so the getAsString call on it fails with
        // NullPointerException. A missing array makes fromJson return null, which requireNonNull
        // rejects.
        return new RSBinaryBundle(
                Objects.requireNonNull(json.get(ID).getAsString()),
                Objects.requireNonNull(json.get(API_VERSION).getAsString()),
                Objects.requireNonNull(json.get(CMD).getAsString()),
                Objects.requireNonNull(json.get(ARGS).getAsString()),
                new HashSet<>(Arrays.asList(Objects.requireNonNull(new Gson().fromJson(json.get(SUPPORTED_RUNTIME_ENVIRONMENTS), String[].class))))
        );
    }
}
