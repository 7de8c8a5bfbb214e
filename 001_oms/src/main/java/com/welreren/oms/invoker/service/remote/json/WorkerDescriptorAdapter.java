/*
 * Turns a WorkerDescriptor into a JSON object with small nested objects for consumer counts, CPU
 * load and RAM; serialize() calls the private helpers in a fixed order and returns the result. The
 * update time is written as its getTime() number and the status as its toString() text.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;

import java.lang.reflect.Type;

/**
 * Serializes WorkerDescriptor to JSON
 */
public class WorkerDescriptorAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<WorkerDescriptor> {

	@Override
	public JsonElement serialize(WorkerDescriptor aWorker, Type aType, JsonSerializationContext aContext) {
		JsonObject json=new JsonObject();
		json.addProperty("id", aWorker.getID());
		json.addProperty("name", aWorker.getName());
		json.addProperty("status", aWorker.getStatus().toString());
		json.add("consumer", serializeConsumer(aWorker));
		json.addProperty("sleep",aWorker.getSleepTime());
		json.addProperty("updated", aWorker.getUpdated().getTime());
		json.add("cpu", serializeCPU(aWorker));
		// Unlike the other helpers, serializeRAM adds its object directly to the passed json, so
		// its return value is not needed here.
		serializeRAM(json,aWorker);
		return json;
	}
	
	private JsonObject serializeCPU(WorkerDescriptor aWorker) {
		JsonObject cpu=new JsonObject();
		cpu.addProperty("load", aWorker.getCPULoad());
		return cpu;
	}
	
	private JsonObject serializeRAM(JsonObject aJson,WorkerDescriptor aWorker) {
		long totalRam=Long.valueOf(aWorker.getTotalRAM());
		// The "ram" section is written only for a positive total. A total of 0 or less leaves the
		// key out, so a worker reporting 0 total RAM gets no "ram" entry at all, not even a free
		// value.
		if(totalRam>0){
			JsonObject ram=new JsonObject();
			ram.addProperty("total", totalRam);
			ram.addProperty("free", aWorker.getFreeRAM());
			aJson.add("ram",ram);
		}
		return aJson;
	}

	private JsonObject serializeConsumer(WorkerDescriptor aWorker) {
		JsonObject consumer=new JsonObject();
		consumer.addProperty("max", aWorker.getMaxConsumers());
		consumer.addProperty("active", aWorker.getActiveConsumers());
		return consumer;
	}
	
}
