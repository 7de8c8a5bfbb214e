/*
 * Produces the detailed worker view. The descriptor is first serialized through the Gson context,
 * then properties, profiles, RCML profiles, resource fetchers and the container's processes are
 * added onto that same object. It depends on the context's serializer for WorkerDescriptor
 * returning a JSON object, because the result is cast and extended.
 */
package com.welreren.oms.invoker.service.remote.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;

import java.lang.reflect.Type;

/**
 * Serializes a worker descriptor together with its properties, profiles, resource fetchers and processes
 */
public class WorkerDescriptorContainerAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<WorkerDescriptorContainer> {

	@Override
	public JsonElement serialize(WorkerDescriptorContainer aDescriptorContainer, Type aType, JsonSerializationContext aContext) {
		WorkerDescriptor descriptor=aDescriptorContainer.getWorkerDescriptor();
		JsonObject json=(JsonObject)aContext.serialize(descriptor);
		// These keys are added after the base descriptor fields, so a key of the same name from
		// the descriptor serializer would be replaced.
		json.add("properties", aContext.serialize(descriptor.getProperties()));
		json.add("profiles", aContext.serialize(descriptor.getProfiles()));
		json.add("rcmlProfiles", aContext.serialize(descriptor.getRCMLProfiles()));
		json.add("resourceFetchers", aContext.serialize(descriptor.getResourceFetchers()));
		json.add("processes", aContext.serialize(aDescriptorContainer.getProcesses()));
		return json;
	}
	
}
