/*
 * Turns a Process into a flat JSON object. The id, worker id and status are always written. The
 * name and worker name come from the process's property map, and three timestamps are added; each
 * of these is written only when present. Dates are written as epoch milliseconds via getTime.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.process.Process;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

/*
    serializer of js view of service.process.Process
 */
public class ProcessAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<Process> {

    @Override
    public JsonElement serialize(final Process aProcess, final Type aType, final JsonSerializationContext aContext) {
        final JsonObject json = new JsonObject();
        /*
            main fields serialization
         */
        json.addProperty("id", aProcess.getID());
        final Map<String, Object> properties = aProcess.getProperties();

        // The display name and worker name are read from the property map rather than from Process
        // getters; their JSON keys are left out when those properties are absent.
        Object value = properties.get("eoms.process");
        if (value != null)
            json.addProperty("name", value.toString());
        json.addProperty("workerID", aProcess.getWorker());
        value = properties.get("eoms.process.worker");
        if (value != null)
            json.addProperty("workerName", value.toString());
        json.addProperty("status", aProcess.getStatus().toString());
        /*
            optional block serialization: values aren't serialized if null
         */
        Date scheduled = aProcess.getCreated();
        // The JSON key "scheduled" holds the creation time, "activated" the start time and
        // "terminated" the termination time, each omitted when its getter returns null.
        if (scheduled != null)
            json.addProperty("scheduled", scheduled.getTime());
        Date activated = aProcess.getStarted();
        if (activated != null)
            json.addProperty("activated", activated.getTime());
        Date terminated = aProcess.getTerminated();
        if (terminated != null)
            json.addProperty("terminated", terminated.getTime());

        return json;
    }
}
