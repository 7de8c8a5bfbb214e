/*
 * Calls the work server over HTTP with XML bodies via the shared REST base. getWork posts to a
 * per-worker path and updateStatus posts to one shared path. XStream converters and aliases define
 * the element names for both request/response pairs, the eoms wrapper and processes, and failures
 * surface as WorkerServiceException.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.rest.AbstractRestXMLService;
import com.welreren.oms.invoker.service.rest.EOMSWrapper;
import com.welreren.oms.invoker.service.rest.EOMSWrapperConverter;
import com.welreren.oms.invoker.service.rest.ProcessConverter;
import com.welreren.oms.invoker.service.rest.jersey.UpdateRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.UpdateResponseConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkResponseConverter;
import com.thoughtworks.xstream.XStream;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.jetbrains.annotations.NotNull;

public class WorkerServiceRest extends AbstractRestXMLService<WorkerServiceException> implements WorkerService {
    public WorkerServiceRest(@NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
            @NotNull URI aServiceUri,
            @NotNull String aUser,
            @NotNull String aPassword)
    {
        super(aHttpClientBuilderFactory, aServiceUri, aUser, aPassword);
    }

    @NotNull
    @Override
    public WorkResponse getWork(@NotNull WorkRequest aRequest) throws WorkerServiceException {
        // The worker ID is part of the URL, so a request without one is rejected with
        // IllegalArgumentException before any HTTP call.
        Long workerId = aRequest.getWorkerID();
        if (workerId == null) {
            throw new IllegalArgumentException("worker-id can't be null");
        }
        // Each resolved part ends in a slash, so the next part is appended instead of replacing
        // it. With a base ending in a slash, worker ID 42 gives worker/42/getWork under the base.
        return execute(new HttpPost(
                        serviceUri
                                .resolve("worker/")
                                .resolve(workerId + "/")
                                .resolve("getWork")
                ),
                aRequest, WorkResponse.class);
    }

    @NotNull
    @Override
    public UpdateResponse updateStatus(@NotNull UpdateRequest aRequest) throws WorkerServiceException {
        // Status updates go to one fixed path rather than a per-worker one.
        return execute(new HttpPost(
                serviceUri.resolve("process-list/updateStatus")),
                aRequest,
                UpdateResponse.class
        );
    }

    /**
     * One converter and one alias per exchanged type, so XML elements such as workRequest and
     * process map to these classes.
     */
    @Override
    protected void initXStream(@NotNull XStream aXStream) {
        aXStream.registerConverter(new WorkRequestConverter()); aXStream.alias("workRequest", WorkRequest.class);
        aXStream.registerConverter(new WorkResponseConverter()); aXStream.alias("workResponse", WorkResponse.class);
        aXStream.registerConverter(new UpdateRequestConverter());  aXStream.alias("updateRequest", UpdateRequest.class);
        aXStream.registerConverter(new UpdateResponseConverter());  aXStream.alias("updateResponse", UpdateResponse.class);
        aXStream.registerConverter(new EOMSWrapperConverter()); aXStream.alias("eoms", EOMSWrapper.class);
        aXStream.registerConverter(new ProcessConverter()); aXStream.alias("process", Process.class);
    }

    /**
     * Supplies this service's checked exception to the generic REST base, from a message or from a
     * caught exception.
     */
    @NotNull
    @Override
    protected WorkerServiceException createException(@NotNull String aReason) {
        return new WorkerServiceException(aReason);
    }

    @NotNull
    @Override
    protected WorkerServiceException createException(@NotNull Exception aReason) {
        return new WorkerServiceException(aReason);
    }
}
