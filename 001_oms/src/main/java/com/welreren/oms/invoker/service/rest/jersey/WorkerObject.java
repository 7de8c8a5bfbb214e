/*
 * Manages workers under /worker. It can read a worker with its active processes, update its
 * properties, send it a control command, register a new one, hand out work, and unregister it.
 * Request bodies are XML parsed by the same XStream that writes responses. The constructor limits
 * parsing to null, primitives and a short list of allowed types. Each handler parses any input,
 * calls a registry or worker service bean, and serializes the object that comes back.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessComparatorByID;
import com.welreren.oms.invoker.service.process.ProcessService;
import com.welreren.oms.invoker.service.rest.NotFoundException;
import com.welreren.oms.invoker.service.rest.ProcessConverter;
import com.welreren.oms.invoker.service.rest.WorkerContainerConverterDetails;
import com.welreren.oms.invoker.service.rest.WorkerConverterDetails;
import com.welreren.oms.invoker.service.rest.WorkerPropertiesConverter;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerRegistryException;
import com.welreren.oms.invoker.service.worker.WorkerService;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
@Path("/worker")
public class WorkerObject extends BaseJerseyObject {
    @Context
    private HttpServletRequest aRequest;

    private final XStream xStream;

    public WorkerObject() {
        xStream = XStreamFactory.createSerializer();
        xStream.registerConverter(new WorkerConverterDetails());
        xStream.alias("worker", WorkerDescriptor.class);
        xStream.registerConverter(new WorkerContainerConverterDetails());
        // Both the descriptor and its container use the alias worker, and each is written by its
        // own details converter.
        xStream.alias("worker", WorkerDescriptorContainer.class);
        xStream.registerConverter(new WorkerPropertiesConverter());
        xStream.alias("properties", Properties.class);
        xStream.registerConverter(new WorkRequestConverter());
        xStream.alias("workRequest", WorkRequest.class);
        xStream.registerConverter(new WorkResponseConverter());
        xStream.alias("workResponse", WorkResponse.class);
        xStream.registerConverter(new ProcessConverter());
        xStream.alias("process", Process.class);
        // Forbids every type first, then reopens null, primitives and the listed classes. These
        // permissions govern parsing only, so Process and WorkResponse, which are only written,
        // are not listed.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypes(new Class[]{
                String.class,
                Properties.class,
                WorkerDescriptor.class,
                WorkerDescriptorContainer.class,
                WorkRequest.class
        });
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_XML})
    public Response getWorkerDetails(@PathParam("id") final long aWorkerID) throws Exception {
        // Pairs the descriptor with its active processes. An unknown ID raises NotFoundException
        // before any process lookup.
        final WorkerDescriptorContainer container = new WorkerDescriptorContainer();
        container.setWorkerDescriptor(getBean(WorkerRegistry.class).getByID(aWorkerID));
        if (container.getWorkerDescriptor() != null) {
            final List<Process> list = getBean(ProcessService.class).getWorkerActiveProcesses(aWorkerID);
            // Sorts in place by ID, so the list returned by the service must be mutable.
            list.sort(new ProcessComparatorByID());
            container.setProcesses(list);
        } else {
            throw new NotFoundException("no such worker descriptor registered[" + aWorkerID + "]");
        }
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(container, writer));
    }

    @PUT
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_XML})
    public Response updateWorker(
            @PathParam("id") long aWorkerID, String aWorkerData) throws WorkerRegistryException {
        // The body must parse to a Properties object under the properties alias. Another allowed
        // type parses but then fails the cast with ClassCastException.
        final WorkerDescriptor worker = getBean(WorkerRegistry.class).update(
                aWorkerID, (Properties) xStream.fromXML(aWorkerData));
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(worker, writer));
    }

    @PUT
    @Path("/{id}/{command}")
    @Produces({MediaType.APPLICATION_XML})
    public Response controlWorker(@PathParam("id") final long aWorkerID,
                                  @PathParam("command") final @NotNull String aCommand) throws Exception {
        final WorkerService.Command command;
        try {
            // The command is trimmed and upper-cased, so a segment in any letter case maps to the
            // constant of the same upper-case name.
            command = WorkerService.Command.valueOf(aCommand.trim().toUpperCase());
        } catch (final IllegalArgumentException ex) {
            // Rethrown with a readable message. The original exception is not attached as the
            // cause.
            throw new IllegalArgumentException("unknown command [" + aCommand + "]");
        }
        final WorkerDescriptor worker = getBean(WorkerService.class).controlWorker(aWorkerID, command);
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(worker, writer));
    }

    @POST
    @Produces({MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_XML})
    public Response registerWorker(String aWorkerData) throws WorkerRegistryException {
        // The body must be a worker element, and the descriptor the registry returns is the one
        // written back.
        final WorkerDescriptor worker =
                getBean(WorkerRegistry.class).register((WorkerDescriptor) xStream.fromXML(aWorkerData));
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(worker, writer));
    }

    @POST
    @Path("/{id}/getWork")
    @Produces({MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_XML})
    public Response getWork(String aWorkRequestData) throws WorkerServiceException {
        // The body must parse to a WorkRequest, and the reply is the WorkResponse produced by the
        // worker service.
        final WorkResponse workResponse =
                getBean(WorkerService.class).getWork((WorkRequest) xStream.fromXML(aWorkRequestData));
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(workResponse, writer));
    }

    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_XML})
    public Response unregisterWorker(@PathParam("id") final long aWorkerID) throws WorkerRegistryException {
        getBean(WorkerRegistry.class).unregister(aWorkerID);
        // Built as literal XML echoing the ID. Registry errors propagate before this line is
        // reached.
        return createResponse("<unregistered>" + aWorkerID + "</unregistered>");
    }
}
