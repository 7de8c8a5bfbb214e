/*
 * Serializes a SystemInfo snapshot into {id, name, node, onHold, processes, processesScheduled}.
 * Two count maps are flattened into JSON objects, one keyed by process status and one by string.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.lang.reflect.Type;
import java.util.Map;

public class SystemInfoAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<SystemInfo> {

    @Override
    public JsonElement serialize(final SystemInfo aSystemInfo, final Type aType, final JsonSerializationContext aContext) {

        final JsonObject json = new JsonObject();
        json.addProperty("id", aSystemInfo.getID());
        json.addProperty("name", aSystemInfo.getName());
        json.addProperty("node", aSystemInfo.getNode());
        json.addProperty("onHold", aSystemInfo.getOnHold());

        json.add("processes", serializeProcesses(aSystemInfo.getProcesses()));
        json.add("processesScheduled", serializeProcessesScheduled(aSystemInfo.getProcessesScheduled()));

        return json;
    }

    private JsonObject serializeProcesses(final Map<ProcessStatus, Long> aProcesses) {
        final JsonObject json = new JsonObject();
        for (final Map.Entry<ProcessStatus, Long> entry : aProcesses.entrySet()) {
            // Keys are the enum constants' name(), for example "ACTIVE" for ProcessStatus.ACTIVE,
            // whatever toString returns.
            json.addProperty(entry.getKey().name(), entry.getValue());
        }
        return json;
    }

    private JsonObject serializeProcessesScheduled(final Map<String, Long> aProcesses) {
        final JsonObject json = new JsonObject();
        // Each entry becomes a numeric property keyed by its string, in the map's iteration order.
        for (final Map.Entry<String, Long> entry : aProcesses.entrySet()) {
            json.addProperty(entry.getKey(), entry.getValue());
        }
        return json;
    }

}
