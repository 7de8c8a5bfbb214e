/*
 * Serializes worker monitoring statistics: the top level carries worker-count averages, the
 * current count and the averaging range, followed by one object per monitored worker. Each worker
 * object carries its identity fields and its consumer and processes-per-minute averages built with
 * serializeAverages. It also lists its resource fetchers, whose properties go through
 * serializePropertiesMap from the base class. Empty collections are left out rather than written
 * as empty arrays.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.info.monitoring.WorkerMonitorData;
import com.welreren.oms.invoker.service.info.monitoring.WorkersMonitorData;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Serializes WorkersMonitorData to JSON
 */
public class WorkersMonitorDataAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<WorkersMonitorData> {

	@Override
	public JsonElement serialize(WorkersMonitorData aData, Type aType, JsonSerializationContext aContext) {
		JsonObject json=new JsonObject();
		json.addProperty("avgMin", aData.avgMinWorkers);
		json.addProperty("avgMid", aData.avgMidWorkers);
		json.addProperty("avgMax", aData.avgMaxWorkers);
		json.addProperty("current", aData.workersCount);
		// The range is written as the lowercase form of its toString(), so avgRange must not be
		// null.
		json.addProperty("range",aData.avgRange.toString().toLowerCase());
		
		Map<Long, WorkerMonitorData> workersMap=aData.workersData;
		// "workers" appears only when the map holds at least one entry; its order follows the
		// map's value iteration, not the Long keys.
		if(workersMap!=null && workersMap.size()>0){
			JsonArray workersJson=new JsonArray();
			for(WorkerMonitorData worker:workersMap.values()){
				workersJson.add(serializeWorker(worker));
			}
			json.add("workers", workersJson);
		}
		return json;
	}

	
	private JsonObject serializeWorker(WorkerMonitorData aWorker) {
		JsonObject json=new JsonObject();
		json.addProperty("id", aWorker.id);
		json.addProperty("name", aWorker.name);
		json.addProperty("ip", aWorker.ip);
		json.addProperty("version", aWorker.version);
		json.addProperty("maxConsumers", aWorker.maxConsumers);
		json.addProperty("serviceType", aWorker.serviceType);
		json.addProperty("registryType", aWorker.registryType);
		// Both averages use the worker's own avgRange, not the one on WorkersMonitorData.
		json.add("activeConsumers",serializeAverages(aWorker.consumersAvgMin, aWorker.consumersAvgMid, aWorker.consumersAvgMax, aWorker.activeConsumers, aWorker.avgRange));
		json.add("processesPerMin",serializeAverages(aWorker.ppmAvgMin, aWorker.ppmAvgMid, aWorker.ppmAvgMax, aWorker.processesPerMin, aWorker.avgRange));

		List<ResourceProducerServiceDescriptor> resourceFetchers=aWorker.resourceFetchers;
		// A null or empty fetcher list drops the "resourceFetchers" key from this worker's object.
		if(resourceFetchers!=null && resourceFetchers.size()>0){
			JsonArray fetchersJson=new JsonArray();
			for(ResourceProducerServiceDescriptor fetcher:resourceFetchers){
				fetchersJson.add(serializeResourceFetcher(fetcher));
			}
			json.add("resourceFetchers",fetchersJson);
		}
		return json;
	}

	private JsonObject serializeResourceFetcher(ResourceProducerServiceDescriptor aFetcher) {
		JsonObject json=new JsonObject();
		json.addProperty("id", aFetcher.getID());
		json.addProperty("serviceType", aFetcher.getServiceType());
		json.add("properties", serializePropertiesMap(aFetcher.getProperties()));
		return json;
	}

}
