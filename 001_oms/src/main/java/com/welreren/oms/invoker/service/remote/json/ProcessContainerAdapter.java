/*
 * Extends the JSON of a Process with scheduling data. The Gson context serializes the contained
 * process first. Priority, an optional expiry time, a resources array and the full property map
 * are then added to that object. The base fields therefore come from whatever serializer the
 * context uses for Process.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessContainer;
import com.welreren.oms.invoker.service.process.ProcessResource;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/*
    serializer of ProcessContainer ->
            {<process fields>, priority: ..., expires: ..., resources, properties: {}}
 */
public class ProcessContainerAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<ProcessContainer> {

    @Override
    public JsonElement serialize(final ProcessContainer aProcessContainer, final Type aType, final JsonSerializationContext aContext) {

        final Process process = aProcessContainer.getProcess();
        // The cast requires the context's result for a Process to be a JSON object; any other
        // element type fails with ClassCastException before the extra fields are added.
        final JsonObject json = (JsonObject)aContext.serialize(process);
        /*
            appending fields to default serialized process
         */
        json.addProperty("priority", process.getPriority());

        Date expires = process.getExpires();
        if (expires != null)
            json.addProperty("expires", expires.getTime());

        serializeResources(json, process.getResources());
        json.add("properties", aContext.serialize(process.getProperties()));

        return json;
    }

    private void serializeResources(final JsonObject aJson, final List<ProcessResource> aResources) {

        // An empty list writes no "resources" key at all rather than an empty array.
        if (aResources.size() > 0) {
            final JsonArray jResources = new JsonArray();
            for (final ProcessResource resource : aResources) {
                final JsonObject j = new JsonObject();
                j.addProperty("id", resource.getResourceID());
                // Each resource becomes {id, lockId}, with lockId left out when getLockID returns
                // null.
                Long lockID = resource.getLockID();
                if (lockID != null)
                    j.addProperty("lockId", lockID);

                jResources.add(j);
            }
            aJson.add("resources", jResources);
        }
    }
}
