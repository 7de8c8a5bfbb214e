/*
 * Builds the JSON tree for a SystemMonitorData snapshot. serialize() assembles the top-level
 * object and fills the heap, database, interval and process-pool sections with private helpers. It
 * hands systemInfo, workers and processes to whatever serializers the Gson context holds for those
 * types. The process-pool section is built recursively, so nested pool nodes appear as nested
 * "nodes" arrays, and averages go through serializeAverages from the base adapter class.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;
import com.welreren.oms.invoker.service.system.SystemMonitorData;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Serializes SystemMonitorData to JSON
 */
public class SystemMonitorDataAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<SystemMonitorData> {

	@Override
	public JsonElement serialize(SystemMonitorData aData, Type aType, JsonSerializationContext aContext) {
		JsonObject json=new JsonObject();
		// "created" is written as the getTime() value of the snapshot timestamp, a number rather
		// than a formatted date.
		json.addProperty("created",aData.created.getTime());
		json.add("averageIntervals",serializeAverageIntervals(aData));
		json.add("processPool",serializeProcessPoolNode(aData.processPoolData));
		// The cast requires the context's serializer for systemInfo to return a JSON object; the
		// same holds for the workers and processes lines below.
		json.add("systemInfo",(JsonObject)aContext.serialize(aData.systemInfo));
		json.add("workers",(JsonObject)aContext.serialize(aData.workersData));
		json.add("processes",(JsonObject)aContext.serialize(aData.processesData));
		json.add("database",serializeDatabase(aData));
		json.add("heap",serializeHeap(aData));
		return json;
	}

	private JsonObject serializeHeap(SystemMonitorData aData) {
		JsonObject json=new JsonObject();
		json.addProperty("max", aData.heapMax);
		json.addProperty("current", aData.heapCurrent);
		json.addProperty("free",aData.heapFree);
		return json;
	}

	private JsonObject serializeDatabase(SystemMonitorData aData) {
		JsonObject json=new JsonObject();
		// When the stored response time is the string "timeout", that literal is passed as the
		// current value; otherwise getDatabaseResponseTime() supplies it. A null field fails the
		// equals test and takes the second branch.
		json.add("responseTime",
				"timeout".equals(aData.databaseResponseTime)?
				 serializeAverages(aData.avgMinDatabaseResponseTime, aData.avgMidDatabaseResponseTime, aData.avgMaxDatabaseResponseTime, "timeout", aData.avgRange):
					serializeAverages(aData.avgMinDatabaseResponseTime, aData.avgMidDatabaseResponseTime, aData.avgMaxDatabaseResponseTime, aData.getDatabaseResponseTime(), aData.avgRange)
				);
		return json;
	}
	
	private JsonObject serializeAverageIntervals(SystemMonitorData aData) {
		JsonObject json=new JsonObject();
		json.addProperty("units","ms");
		JsonObject intervals=new JsonObject();
			intervals.addProperty("min", aData.avgMinInterval);
			intervals.addProperty("mid", aData.avgMidInterval);
			intervals.addProperty("max", aData.avgMaxInterval);
		json.add("intervals", intervals);
		return json;
	}
	
	private JsonObject serializeProcessPoolNode(ProcessPoolMonitorData aProcessPool) {
		JsonObject json=new JsonObject();
		json.addProperty("size", aProcessPool.size);
		json.addProperty("type", aProcessPool.type);
		String filter=aProcessPool.filter;
		// A null filter leaves the "filter" key out of the output instead of writing it as null.
		if(filter!=null){
			json.addProperty("filter",filter);
		}
		json.add("freeCells",serializeAverages(aProcessPool.avgMinFree, aProcessPool.avgMidFree, aProcessPool.avgMaxFree, aProcessPool.freeCells, aProcessPool.avgRange));
		HashMap<Integer,ProcessPoolMonitorData> nodes=aProcessPool.nodes;
		// Recurses into child nodes, each producing its own size, type, freeCells and possibly
		// deeper "nodes". The key is left out when the map is null or empty, and the array order
		// follows HashMap iteration, so it is not sorted by key.
		if(nodes!=null && nodes.size()>0){
			JsonArray jsonNodes=new JsonArray();
			for(ProcessPoolMonitorData node:nodes.values()){
				jsonNodes.add(serializeProcessPoolNode(node));
			}
			json.add("nodes", jsonNodes);
		}
		return json;
	}

	
}
