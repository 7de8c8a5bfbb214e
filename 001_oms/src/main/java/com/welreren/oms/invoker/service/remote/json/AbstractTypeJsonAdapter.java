/*
 * Reads typed values out of Gson JsonObject trees and builds monitoring output objects for the
 * adapters in this package that extend it. Each typed getter or setter picks one of the static
 * Extractor instances and passes it to getParameter. getParameter finds the key ignoring case,
 * converts the element, and then either throws JsonParseException or, in optional mode, returns
 * null. The set variants hand a non-null value to a Consumer, so a subclass can fill a field of
 * its own object in one call. serializeAverages and serializePropertiesMap build output objects,
 * with doubles rounded to four decimal places by formatDouble.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;

import java.util.Map;

/**
 * Declares no instance fields; every helper works only on its arguments and the static extractors.
 */
public abstract class AbstractTypeJsonAdapter {

    /**
     * Converts one JsonElement to a target type; any Throwable it throws is caught by getParameter
     * and turned into a parse error or, for optional reads, into null.
     */
    protected interface Extractor<T> {
        T extract(JsonElement aJsonElement);
    }

    /**
     * Shared converters, one per supported type, built on Gson's getAs methods, which throw when
     * the element has the wrong shape, for example getAsInt on a JSON object.
     */
    private static final Extractor<String> STRING_EXTRACTOR = new Extractor<String>() {
        @Override
        public String extract(JsonElement aJsonElement) {
            return aJsonElement.getAsString();
        }
    };

    private static final Extractor<Boolean> BOOLEAN_EXTRACTOR = new Extractor<Boolean>() {
        @Override
        public Boolean extract(JsonElement aJsonElement) {
            return aJsonElement.getAsBoolean();
        }
    };

    private static final Extractor<Integer> INT_EXTRACTOR = new Extractor<Integer>() {
        @Override
        public Integer extract(JsonElement aJsonElement) {
            return aJsonElement.getAsInt();
        }
    };

    private static final Extractor<Long> LONG_EXTRACTOR = new Extractor<Long>() {
        @Override
        public Long extract(JsonElement aJsonElement) {
            return aJsonElement.getAsLong();
        }
    };

    private static final Extractor<Double> DOUBLE_EXTRACTOR = new Extractor<Double>() {
        @Override
        public Double extract(JsonElement aJsonElement) {
            return aJsonElement.getAsDouble();
        }
    };

    private static final Extractor<JsonArray> JSON_ARRAY_EXTRACTOR = new Extractor<JsonArray>() {
        @Override
        public JsonArray extract(JsonElement aJsonElement) {
            return aJsonElement.getAsJsonArray();
        }
    };

    private static final Extractor<JsonObject> JSON_OBJECT_EXTRACTOR = new Extractor<JsonObject>() {
        @Override
        public JsonObject extract(JsonElement aJsonElement) {
            return aJsonElement.getAsJsonObject();
        }
    };

    /*
        interface for object setter
     */
    protected interface Consumer<T> {
        /**
         * Receives the converted value; an exception thrown here is rethrown as JsonParseException
         * by setParameter, even for the optional setters.
         */
        void consume(T aValue);
    }

    /**
     * Returns the boxed int, which is never null because getAsInt yields a primitive; a missing or
     * unreadable value throws instead.
     */
    protected final Integer getInt(final JsonObject aJsonObject, final String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, INT_EXTRACTOR);
    }

    /**
     * Required: throws if the key is missing or the value can't be read as an int, and the
     * consumer is not called.
     */
    protected final void setInt(final JsonObject aJsonObject, final String aKey, final Consumer<Integer> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, INT_EXTRACTOR);
    }

    /**
     * Optional: a missing or unreadable value leaves the consumer uncalled and raises nothing.
     */
    protected final void setIntOptional(final JsonObject aJsonObject, final String aKey, final Consumer<Integer> aConsumer) throws JsonParseException {
        setOptional(aJsonObject, aKey, aConsumer, INT_EXTRACTOR);
    }

    /*
        set value as long
     */
    protected final void setLong(final JsonObject aJsonObject, final String aKey, final Consumer<Long> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, LONG_EXTRACTOR);
    }

    /*
        get value as long
     */
    protected final Long getLong(final JsonObject aJsonObject, final String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, LONG_EXTRACTOR);
    }

    protected final Double getDouble(final JsonObject aJsonObject, final String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, DOUBLE_EXTRACTOR);
    }

    /*
        get value as Boolean
     */
    protected final Boolean getBoolean(final JsonObject aJsonObject, final String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, BOOLEAN_EXTRACTOR);
    }

    /*
        set struct field value as Boolean
     */
    protected final void setBoolean(final JsonObject aJsonObject, final String aKey, final Consumer<Boolean> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, BOOLEAN_EXTRACTOR);
    }

    /*
        set struct field value as Boolean
    */
    protected final void setBooleanOptional(final JsonObject aJsonObject, final String aKey, final Consumer<Boolean> aConsumer) throws JsonParseException {
        setOptional(aJsonObject, aKey, aConsumer, BOOLEAN_EXTRACTOR);
    }

    /*
         set struct field value as string
     */
    protected final void setString(final JsonObject aJsonObject, final String aKey, final Consumer<String> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, STRING_EXTRACTOR);
    }

    /*
         set struct field value as string
    */
    protected final void setStringOptional(final JsonObject aJsonObject, final String aKey, final Consumer<String> aConsumer) throws JsonParseException {
        setOptional(aJsonObject, aKey, aConsumer, STRING_EXTRACTOR);
    }

    /*
        get 'required' field as string
     */
    protected final String getString(final JsonObject aJsonObject, final String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, STRING_EXTRACTOR);
    }

    /*
        get 'required' field as array
 */
    protected final JsonArray getJsonArray(final JsonObject aJsonObject, final String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, JSON_ARRAY_EXTRACTOR);
    }

    /*
        get 'required' field as object
    */
    protected final JsonObject getJsonObject(final JsonObject aJsonObject, final String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, JSON_OBJECT_EXTRACTOR);
    }

    /**
     * @param aJsonObject - source for extracting value
     * @param aKey        - field key
     * @param aConsumer   - operation for passing value
     * @param aExtractor  - operation for extracting value
     */
    protected final <T> void set(final JsonObject aJsonObject, final String aKey, final Consumer<T> aConsumer, final Extractor<T> aExtractor) throws JsonParseException {
        // Required variant: a missing key or a failed extraction throws before the consumer runs.
        setParameter(aJsonObject, aKey, aConsumer, aExtractor, false);
    }

    /**
     * @param aJsonObject - source for extracting value
     * @param aKey        - field key
     * @param aConsumer   - operation for passing value
     * @param aExtractor  - operation for extracting value
     */
    protected final <T> void setOptional(final JsonObject aJsonObject, final String aKey, final Consumer<T> aConsumer, final Extractor<T> aExtractor) throws JsonParseException {
        // Optional variant: a missing key or a failed extraction returns without calling the
        // consumer; a failure inside the consumer still throws.
        setParameter(aJsonObject, aKey, aConsumer, aExtractor, true);
    }

    private <T> void setParameter(final JsonObject aJsonObject, final String aKey, final Consumer<T> aConsumer, final Extractor<T> aExtractor, boolean aOptional) throws JsonParseException {
        // In optional mode null means the key was absent or extraction failed; in required mode
        // both cases have already thrown inside getParameter.
        T value = getParameter(aJsonObject, aKey, aExtractor, aOptional);
        if (aOptional && value == null)
            return;
        try {
            aConsumer.consume(value);
        } catch (final Throwable t) {
            // The message carries the value, the key and the consumer's own message so that the
            // failing field can be traced.
            throw new JsonParseException("can't deserialize value[" + value.toString() + "] for key[" + aKey + "] -> " + t.getMessage());
        }
    }

    /*
        non optional version for parameter getter
     */
    protected final <T> T get(final JsonObject aJsonObject, final String aKey, final Extractor<T> aExtractor) throws JsonParseException {
        // Required read: the result is whatever the extractor returns, and a missing key or an
        // extraction error throws.
        return getParameter(aJsonObject, aKey, aExtractor, false);
    }

    protected final <T> T getOptional(final JsonObject aJsonObject, final String aKey, final Extractor<T> aExtractor) throws JsonParseException {
        // Returns null instead of throwing when the key is absent or the extractor fails.
        return getParameter(aJsonObject, aKey, aExtractor, true);
    }

    /**
     * @param aJsonObject - source for extracting value
     * @param aKey        - field key
     * @param aExtractor  - operation for extracting value
     * @param aOptional   - optional logic: no exception in cases of parse problems
     * @return - parsed value
     */
    private <T> T getParameter(final JsonObject aJsonObject, final String aKey, final Extractor<T> aExtractor, boolean aOptional) throws JsonParseException {
        // A null key is rejected in both modes, so even optional reads throw for it.
        if (aKey == null)
            throw new JsonParseException("key can't be null");

        // Lookup ignores case, so "ID", "id" and "Id" in the JSON all match the key "id".
        JsonElement json = get(aJsonObject, aKey);
        // Only an absent key gives Java null here; a JSON null value is present as an element and
        // goes on to the extractor.
        if (json == null) {
            if (!aOptional)
                throw new JsonParseException("value for key[" + aKey + "] can't be null");
            else
                return null;
        }

        try {
            // Every Throwable is caught, including runtime errors from Gson's getAs methods, so a
            // string such as "abc" read as an int ends up as a parse error or as null.
            return aExtractor.extract(json);
        } catch (final Throwable t) {
            if (!aOptional)
                throw new JsonParseException("can't parse value[" + json.toString() + "] for key[" + aKey + "] -> " + t.getMessage());
            else
                return null;
        }
    }

    /**
     * Scans every entry and returns the first one whose name equals aKey ignoring case, so if two
     * names differ only in case, the earlier one in entry order wins. Returns null when nothing
     * matches.
     */
    protected final JsonElement get(JsonObject aJsonObject, String aKey) {
        for (Map.Entry<String, JsonElement> entry : aJsonObject.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(aKey))
                return entry.getValue();
        }
        return null;
    }

    protected final double formatDouble(final double aAverage) {
        // Scales by 10000 and rounds to a whole number; for example, 1.234567 becomes 12345.67 and
        // then 12346.
        double roundedAverage = Math.round(aAverage * 10000.d);
        // Dividing by 10000 restores the scale, giving 1.2346, so results keep at most four
        // decimal places within the limits of binary floating point.
        return roundedAverage / 10000.0f;
    }

    /**
     * Builds {avgMin, avgMid, avgMax, current, range} with all four numbers rounded by
     * formatDouble; range is the enum's toString in lower case.
     */
    protected final JsonObject serializeAverages(final double aMin, final double aMid, final double aMax, final double aCurrent, final AverageMonitorDataBuilder.Range aRange) {
        final JsonObject json = new JsonObject();
        json.addProperty("avgMin", formatDouble(aMin));
        json.addProperty("avgMid", formatDouble(aMid));
        json.addProperty("avgMax", formatDouble(aMax));
        json.addProperty("current", formatDouble(aCurrent));
        json.addProperty("range", aRange.toString().toLowerCase());
        return json;
    }

    /**
     * Same shape, but current is written as the given string without rounding, so the caller
     * controls its text.
     */
    protected final JsonObject serializeAverages(final double aMin, final double aMid, final double aMax, final String aCurrent, final AverageMonitorDataBuilder.Range aRange) {
        final JsonObject json = new JsonObject();
        json.addProperty("avgMin", formatDouble(aMin));
        json.addProperty("avgMid", formatDouble(aMid));
        json.addProperty("avgMax", formatDouble(aMax));
        json.addProperty("current", aCurrent);
        json.addProperty("range", aRange.toString().toLowerCase());
        return json;
    }

    /**
     * Copies each entry as a string property in the map's iteration order.
     */
    protected final JsonObject serializePropertiesMap(final Map<String, String> aProperties) {
        final JsonObject json = new JsonObject();
        for (final Map.Entry<String, String> property : aProperties.entrySet()) {
            json.addProperty(property.getKey(), property.getValue());
        }
        return json;
    }

}
