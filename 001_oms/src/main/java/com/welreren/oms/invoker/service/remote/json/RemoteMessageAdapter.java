package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welreren.oms.invoker.service.remote.RemoteMessage;

import java.lang.reflect.Type;
import java.util.Map;

/*
    delivered messages: all elements of the json are copied into the message
 */
public class RemoteMessageAdapter extends AbstractTypeJsonAdapter implements JsonDeserializer<RemoteMessage> {

    /**
     * Copies every top-level key of the JSON into a new message. The nested value types depend on
     * the adapters the context has for Map.
     */
    @Override
    public RemoteMessage deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext) throws JsonParseException {

        final RemoteMessage message = new RemoteMessage();
        message.putAll((Map<String, Object>)aContext.deserialize(aJson, Map.class)); // copying all elements from json
        String messageType = message.getString("type", "unknown");
        return message;
    }

    /*
        replaces the value of the key in the message by its object of the given class
     */
    private <T> void replaceInMessage(final JsonObject aJson, final String aKey, final RemoteMessage aMessage, final Class<T> aClass, final JsonDeserializationContext aContext) {
        set(aJson, aKey, new Consumer<T>() {
            @Override
            public void consume(final T aItem) {
                // Required semantics apply: a missing key or failed deserialization throws
                // JsonParseException before the message is changed.
                aMessage.replaceByKey(aKey, aItem);
            }
        }, new Extractor<T>() {
            @Override
            public T extract(final JsonElement aJsonElement) {
                return aContext.deserialize(aJsonElement, aClass);
            }
        });
    }

}
