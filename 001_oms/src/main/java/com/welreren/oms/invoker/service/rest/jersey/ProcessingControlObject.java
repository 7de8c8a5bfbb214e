/*
 * REST resource at /processing that reports whether processing is on hold and switches it. GET
 * only reports. The resume and hold POSTs first call WorkerServiceRemoteAdmin, then report the
 * state read back afterwards. The state is returned as a status element containing on-hold or
 * processing.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.worker.WorkerServiceException;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemoteAdmin;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Path("/processing")
@Component
public class ProcessingControlObject extends BaseJerseyObject
{
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @NotNull public Response getProcessingStatus() throws WorkerServiceException
    {
        return createStatusResponse();
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("/resume")
    @NotNull public Response resumeProcessing() throws WorkerServiceException
    {
        getBean(WorkerServiceRemoteAdmin.class).resumeProcessing();
        return createStatusResponse();
    }

    /**
     * The path template matches /hold and /hold/now. holdNow captures "/now" or an empty string,
     * so only /hold/now holds immediately.
     */
    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("/hold{holdNow : (/now)?}")
    @NotNull public Response holdProcessing(@PathParam("holdNow") String aHoldNow) throws WorkerServiceException
    {
        // "REST call" is passed to the worker service as the reason for the hold.
        getBean(WorkerServiceRemoteAdmin.class).holdProcessing("/now".equalsIgnoreCase(aHoldNow), "REST call");
        return createStatusResponse();
    }

    @NotNull private Response createStatusResponse() throws WorkerServiceException
    {
        final WorkerServiceRemoteAdmin server = getBean(WorkerServiceRemoteAdmin.class);
        // The state is read after any action, through a fresh bean lookup. For example, after a
        // hold the body is <status>on-hold</status> inside the envelope.
        final String status = "<status>" + (server.isProcessingOnHold() ? "on-hold" : "processing") + "</status>";

        return createResponse(status);
    }
}
