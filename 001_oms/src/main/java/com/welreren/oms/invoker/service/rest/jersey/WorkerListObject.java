/*
 * Returns every registered worker as an XML list at /worker-list. The registry is queried on each
 * request, and each descriptor is written by the listed-worker converter inside a workers root
 * element. Serialization happens only when the response body is written.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.WorkerConverterListed;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerRegistryException;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.util.List;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
@Path("/worker-list")
@Singleton
public class WorkerListObject extends BaseJerseyObject {
    private final XStream xStream;

    public WorkerListObject() {
        xStream = XStreamFactory.createSerializer();
        xStream.registerConverter(new WorkerConverterListed());
        // Gives the root element name for the list, while each entry is written under worker by
        // the converter registered above.
        xStream.alias("workers", List.class);
        xStream.alias("worker", WorkerDescriptor.class);
    }

    @GET
    @Produces({MediaType.APPLICATION_XML})
    public @NotNull Response getWorkersList() throws WorkerRegistryException {
        // The list is captured by the lambda as returned by the registry and is written as it
        // stands, in the registry's order.
        final List<WorkerDescriptor> list = getBean(WorkerRegistry.class).getAll();
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(list, writer));
    }
}
