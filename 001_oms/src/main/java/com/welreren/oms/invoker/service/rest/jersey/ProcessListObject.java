/*
 * REST resource at /process-list that lists processes by status and forwards status-update
 * requests to the worker service. The constructor configures one XStream instance with converters
 * and aliases for process lists, update requests and update responses. That instance both parses
 * update bodies and writes every answer. The list endpoint fetches processes through
 * ProcessSearchService. Both endpoints answer through the base class envelope.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.rest.ProcessConverterListed;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Path("/process-list")
@Component
@Singleton
public class ProcessListObject extends BaseJerseyObject
{
    /**
     * Shared by all requests of this singleton. All converter and alias registrations happen in
     * the constructor, before any request uses the instance.
     */
    private final XStream xStream = XStreamFactory.createSerializer();

    public ProcessListObject()
    {
        xStream.registerConverter(new ProcessConverterListed());
        // Any List is written as a processes element, and each Process inside it as a process
        // element, through the listed converter.
        xStream.alias("processes", List.class);
        xStream.alias("process", com.welreren.oms.invoker.service.process.Process.class);

        xStream.registerConverter(new UpdateRequestConverter());
        xStream.alias("updateRequest", UpdateRequest.class);
        
        xStream.registerConverter(new UpdateResponseConverter());
        xStream.alias("updateResponse", UpdateResponse.class);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @NotNull public Response getProcessesList(@QueryParam("status") ProcessStatus aStatus) throws Exception
    {
        final List<com.welreren.oms.invoker.service.process.Process> list;
        
        // A missing status never reaches the search service. The body is then an empty processes
        // element inside the envelope.
        if (aStatus == null)
        {
            list = new ArrayList<>();
        }
        else
        {
            // The search runs on the request thread, before the response is built. Its exceptions
            // therefore reach the exception mapper and get an error status.
            final ProcessSearchService searchService = getBean(ProcessSearchService.class);
            list  = searchService.getByStatus(aStatus);
        }

        return createResponse(new ResponseWriter()
        {
            @Override
            public void write(@NotNull Writer aWriter)
            {
                // Runs while the body streams. A failure here becomes stack trace text inside a
                // 200 response, not an error status.
                xStream.toXML(list, aWriter);
            }
        });
    }
    
    @POST
    @Path("/updateStatus")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    @NotNull public Response updateStatus(@NotNull String aUpdateRequestData) throws WorkerServiceException
    {
        // Malformed XML raises an XStream StreamException, which the mapper answers with 400
        // "malformed request". A well-formed body whose root maps to another type fails the cast
        // with ClassCastException, which the mapper answers with 500.
        final UpdateRequest updateRequest = (UpdateRequest)xStream.fromXML(aUpdateRequestData);
        final WorkerServiceRemote workerService = getBean(WorkerServiceRemote.class);
        final UpdateResponse updateResponse = workerService.updateStatus(updateRequest);

        return createResponse(new ResponseWriter()
        {
            @Override
            public void write(@NotNull Writer aWriter)
            {
                xStream.toXML(updateResponse, aWriter);
            }
        });
    }
}
