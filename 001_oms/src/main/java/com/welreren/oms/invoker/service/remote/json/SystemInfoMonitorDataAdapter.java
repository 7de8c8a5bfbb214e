/*
 * Serializes a monitoring snapshot of the system. It writes the update time as epoch milliseconds,
 * the hold flag, the per-status and per-key process counts, and two lists of worker groups: one
 * for active processes and one for those terminated in the last interval. One serializer handles
 * both lists. It turns a map keyed by worker id into an array of {workerId, group} entries, where
 * group holds a workers count and an array of consumer ids.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.lang.reflect.Type;
import java.util.Map;

public class SystemInfoMonitorDataAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<SystemInfoMonitorData> {

    @Override
    public JsonElement serialize(final SystemInfoMonitorData aSystemInfo, final Type aType, final JsonSerializationContext aContext) {

        final JsonObject json = new JsonObject();
        // updated must be non-null here; getTime gives milliseconds since the epoch.
        json.addProperty("updated", aSystemInfo.updated.getTime());
        json.addProperty("onHold", aSystemInfo.onHold);

        json.add("processes", serializeProcesses(aSystemInfo.processes));
        json.add("processesScheduled", serializeProcessesScheduled(aSystemInfo.processesScheduled));
        json.add("activeProcesses", serializeWorkerConsumersGroups(aSystemInfo.activeProcesses));
        // Active and terminated groups share one serializer, so both arrays have the same shape.
        json.add("terminatedInLastInterval", serializeWorkerConsumersGroups(aSystemInfo.terminatedInLastInterval));
        return json;
    }

    private JsonObject serializeProcesses(final Map<ProcessStatus, Long> aProcesses) {
        final JsonObject json = new JsonObject();
        for (final Map.Entry<ProcessStatus, Long> entry : aProcesses.entrySet()) {
            // As in SystemInfoAdapter, the keys are enum names from name() rather than toString.
            json.addProperty(entry.getKey().name(), entry.getValue());
        }
        return json;
    }

    private JsonObject serializeProcessesScheduled(final Map<String, Long> aProcesses) {
        final JsonObject json = new JsonObject();
        for (final Map.Entry<String, Long> entry : aProcesses.entrySet()) {
            json.addProperty(entry.getKey(), entry.getValue());
        }
        return json;
    }

    private JsonArray serializeWorkerConsumersGroups(final Map<Long, SystemInfoMonitorData.WorkerConsumersGroupData> aGroups) {
        final JsonArray json = new JsonArray();
        // The map becomes an array rather than an object, so the Long worker ids stay JSON numbers
        // in "workerId"; entry order follows the map.
        for (final Map.Entry<Long, SystemInfoMonitorData.WorkerConsumersGroupData> group : aGroups.entrySet()) {
            final JsonObject jsonGroup = new JsonObject();
            jsonGroup.addProperty("workerId", group.getKey());
            jsonGroup.add("group", serializeWorkerConsumersGroup(group.getValue()));
            json.add(jsonGroup);
        }
        return json;
    }

    private JsonObject serializeWorkerConsumersGroup(final SystemInfoMonitorData.WorkerConsumersGroupData aGroup) {
        final JsonObject json = new JsonObject();
        json.addProperty("workersCount", aGroup.workersCount);
        final JsonArray consumers = new JsonArray();
        // Each consumer id is wrapped as a JSON number, in the order of the consumers collection.
        for (final Long consumerId : aGroup.consumers) {
            consumers.add(new JsonPrimitive(consumerId));
        }
        json.add("consumers", consumers);
        return json;
    }

}
