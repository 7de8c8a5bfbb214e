package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
    integer aware types adapter: reads json numbers as Integer, Long or Double instead of always Double
*/
public class IntegerAwareTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Wraps Gson's own adapter for every non-primitive type. Writing is delegated unchanged;
     * reading is replaced so that untyped numbers keep their integer type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        Class<? super T> rawType = type.getRawType();
        if (!Object.class.isAssignableFrom(rawType)) {
            return null; // this class only serializes 'Object' subtypes
        }

        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        // True when a Map<String, Object> can be assigned to the requested type, e.g. Map,
        // Map<String, Object> or Object. Only then, or for such a list, are JSON objects read by hand.
        final boolean isMap = type.isAssignableFrom(new TypeToken<Map<String, Object>>() {
        });
        // Likewise true for List<Object>, List or Object, whose elements are read by hand.
        final boolean isList = type.isAssignableFrom(new TypeToken<List<Object>>() {
        });

        return (TypeAdapter<T>) new TypeAdapter<Object>() {

            @Override
            public void write(final JsonWriter out, final Object value) throws IOException {
                delegate.write(out, (T) value);
            }

            @Override
            public Object read(final JsonReader aReader) throws IOException {

                // Values of untyped map and list targets are read here; every other target type
                // goes to the delegate.
                final JsonToken token = aReader.peek();
                if (token == JsonToken.NULL) {
                    aReader.nextNull();
                    return null;
                }
                if (!isMap && !isList)
                    return delegate.read(aReader);

                if (token == JsonToken.STRING)
                    return aReader.nextString();
                if (token == JsonToken.BOOLEAN)
                    return aReader.nextBoolean();

                // Example: "7" gives Integer 7, "3000000000" overflows int and gives Long, and
                // "2.5" gives Double.
                if (token == JsonToken.NUMBER) { // trying to convert number format in correct type of Integer or Long
                    final String s = aReader.nextString();
                    if (s.contains(".")) // token is a double variable
                        return Double.parseDouble(s);
                    try {
                        return Integer.parseInt(s); // try integer format
                    } catch (final Exception e) { // not an integer
                        try {
                            return Long.parseLong(s); // convert as long
                        } catch (final NumberFormatException e2) { // exponent or beyond long range
                            return Double.parseDouble(s);
                        }
                    }
                }

                if (token == JsonToken.BEGIN_ARRAY) {
                    final List<Object> list = new ArrayList<>();
                    aReader.beginArray();
                    while (aReader.hasNext()) {
                        list.add(read(aReader));
                    }
                    aReader.endArray();
                    return list;
                }

                if (token == JsonToken.BEGIN_OBJECT) {
                    // Objects nested in arrays or maps also arrive here and are read as maps.
                    // processing the Map - special case: its values are read by this adapter
                    final Map<String, Object> map = new LinkedTreeMap<>();
                    aReader.beginObject();
                    while (aReader.hasNext()) {
                        map.put(aReader.nextName(), read(aReader));
                    }
                    aReader.endObject();
                    return map;
                }

                // Reached only for tokens that can't start a value: names, end markers and end of
                // document.
                throw new IllegalStateException();
            }
        };
    }

}
