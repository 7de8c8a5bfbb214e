/*
 * Converts process monitoring figures into JSON with two parts. "processes" holds the min, mid and
 * max averages plus the current count for the scheduled, active and terminated statuses. "details"
 * lists each named process group with averages for its scheduled processes and available workers.
 * All the number objects are built by serializeAverages, which rounds to four decimal places and
 * adds the range.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.info.monitoring.ProcessNamedGroup;
import com.welreren.oms.invoker.service.info.monitoring.ProcessesMonitorData;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.lang.reflect.Type;

public class ProcessesMonitorDataAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<ProcessesMonitorData> {

    @Override
    public JsonElement serialize(final ProcessesMonitorData aData, final Type aType, final JsonSerializationContext aContext) {

        final JsonObject json = new JsonObject();

        final JsonObject byStatus = new JsonObject();
        byStatus.add("scheduled", serializeStatusAverage(aData, ProcessStatus.SCHEDULED));
        // The ACTIVE status is published under the key "activated".
        byStatus.add("activated", serializeStatusAverage(aData, ProcessStatus.ACTIVE));
        byStatus.add("terminated", serializeStatusAverage(aData, ProcessStatus.TERMINATED));
        json.add("processes", byStatus);

        final JsonArray processesDetails = new JsonArray();
        // The order of entries in details follows the iteration order of processGroups.
        for (final ProcessNamedGroup group : aData.processGroups.values()) {
            processesDetails.add(serializeProcessGroup(group));
        }
        json.add("details", processesDetails);

        return json;
    }

    private JsonObject serializeStatusAverage(final ProcessesMonitorData aData, final ProcessStatus aStatus) {
        // A status with no current entry is written as 0.0; the conditional yields a double, so
        // the numeric overload rounds the current value as well.
        return serializeAverages(aData.processesAvgMin.get(aStatus), aData.processesAvgMid.get(aStatus), aData.processesAvgMax.get(aStatus),
                aData.processes.get(aStatus) != null ? aData.processes.get(aStatus) : 0.d, aData.avgRange);
    }

    private JsonObject serializeProcessGroup(final ProcessNamedGroup aGroup) {

        final JsonObject json = new JsonObject();
        json.addProperty("name", aGroup.name);
        // Each group object has the form {name, scheduled: {...}, availableWorkers: {...}}, and
        // both inner objects use the group's own averaging range.
        json.add("scheduled", serializeAverages(aGroup.scheduledAvgMin, aGroup.scheduledAvgMid, aGroup.scheduledAvgMax, aGroup.scheduled, aGroup.avgRange));
        json.add("availableWorkers", serializeAverages(aGroup.workersAvgMin, aGroup.workersAvgMid, aGroup.workersAvgMax, aGroup.workers, aGroup.avgRange));

        return json;
    }

}
