/*
 * REST resource at /process for single processes: read one by id, schedule a new one, and
 * activate, update or terminate an existing one. Request bodies are parsed into ProcessArgsWrapper
 * by xStreamWrapper, and their values are passed to ProcessServiceRemote. The GET endpoint writes
 * a full Process with xStream instead. Every endpoint that changes state answers with the process
 * id in an id element inside the base class envelope. Both XStream instances use the element name
 * process, but for different classes, which is why there are two.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.lock.LockServiceException;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessServiceException;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.rest.ProcessConverter;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
@Path("/process")
public class ProcessObject extends BaseJerseyObject
{
    /**
     * Writes full Process objects for the GET endpoint through ProcessConverter.
     */
    private final XStream xStream;
    /**
     * Parses request bodies. Its process alias maps to ProcessArgsWrapper, so this instance only
     * ever yields argument wrappers.
     */
    private final XStream xStreamWrapper = XStreamFactory.createSerializer();

    public ProcessObject()
    {
        xStreamWrapper.registerConverter(new ProcessArgsWrapperConverter());
        xStreamWrapper.alias("process", ProcessArgsWrapper.class);

        xStream = XStreamFactory.createSerializer();
        xStream.registerConverter(new ProcessConverter());
        xStream.alias("process", com.welreren.oms.invoker.service.process.Process.class);
    }
    
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_XML)
    public Response getProcess(@PathParam("id") long aProcessId) throws Exception
    {
        final ProcessSearchService searchService = getBean(ProcessSearchService.class);
        
        // The lookup happens before streaming starts, so its exceptions reach the exception mapper
        // rather than ending up inside the body.
        final com.welreren.oms.invoker.service.process.Process process = searchService.getByID(aProcessId);

        return createResponse(new ResponseWriter()
        {
            @Override
            public void write(@NotNull Writer aWriter)
            {
                xStream.toXML(process, aWriter);
            }
        });
    }
    
    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public Response scheduleProcess(String aProcessData) throws ProcessServiceException
    {
        final ProcessArgsWrapper argsWrapper = (ProcessArgsWrapper)xStreamWrapper.fromXML(aProcessData);
        
        // A missing priority element defaults to 0.
        final int priority =
            argsWrapper.getPriority() != null ? argsWrapper.getPriority().intValue() : 0;

        final ProcessServiceRemote processService = getBean(ProcessServiceRemote.class);
        
        // The resources and properties are never null here, because the wrapper's getters supply
        // empty collections.
        final long processId = processService.scheduleProcess(
                priority,
                argsWrapper.getResources(),
                argsWrapper.getProperties());
        
        // Example: a new process with id 42 gives the body <eoms version="...">, then <id>42</id>,
        // then </eoms>.
        return createResponse("<id>" + processId + "</id>");
    }

    @POST
    @Path("/{id}/activate")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    @NotNull public Response activateProcess(
            @PathParam("id") long aProcessId,
            @DefaultValue("-1") @QueryParam("consumerID") long aConsumerId,
            @NotNull String aWorkerData) throws LockServiceException, ProcessServiceException
    {
        // consumerID defaults to -1 when it is absent from the query string. The check below
        // treats -1 as "no consumer".
        final ProcessServiceRemote processService = getBean(ProcessServiceRemote.class);

        Long workerId = null;
        // With an empty body no worker is named and workerId stays null. Otherwise only the
        // workerId element of the body is used.
        if (aWorkerData.length() > 0)
        {
            final ProcessArgsWrapper argsWrapper = (ProcessArgsWrapper)xStreamWrapper.fromXML(aWorkerData);
            workerId = argsWrapper.getWorkerId();
        }

        // -1 selects the two-argument overload. A client that sends consumerID=-1 explicitly is
        // treated the same as one that omits it.
        if (aConsumerId == -1)
            processService.activateProcess(aProcessId, workerId);
        else
            processService.activateProcess(aProcessId, workerId, aConsumerId);

        return createResponse("<id>"+aProcessId+"</id>");
    }

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public Response updateProcess(
            @PathParam("id") long aProcessId,
            @NotNull String aProcessData) throws LockServiceException, ProcessServiceException
    {
        final ProcessArgsWrapper argsWrapper = (ProcessArgsWrapper)xStreamWrapper.fromXML(aProcessData);

        // A missing protractTime defaults to 0. The properties default to an empty map through the
        // wrapper.
        final long protractTime =
            argsWrapper.getProtractTime() != null ? argsWrapper.getProtractTime().longValue() : 0L;

        getBean(ProcessServiceRemote.class).updateProcess(aProcessId, protractTime, argsWrapper.getProperties());
        
        return createResponse("<id>"+aProcessId+"</id>");
    }


    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public Response terminateProcess(@PathParam("id") long aProcessId, @NotNull String aExtraData)
            throws ProcessServiceException
    {
        final Map<String, ?> properties;

        // The DELETE body is optional. When it is empty, the process is terminated with an empty
        // property map.
        if (aExtraData.length() > 0)
        {
            final ProcessArgsWrapper argsWrapper = (ProcessArgsWrapper)xStreamWrapper.fromXML(aExtraData);
            properties = argsWrapper.getProperties();
        }
        else
        {
            properties = new HashMap<>();
        }

        // "REST call" is passed to the service as the reason for termination.
        getBean(ProcessServiceRemote.class).terminateProcess(aProcessId, properties,"REST call");
        return createResponse("<id>"+aProcessId+"</id>");
    }

}
