/*
 * Implements the registry's three client operations as XML-over-HTTP calls through the shared REST
 * base class. POST to worker creates, PUT to worker/{id} updates, and DELETE to worker/{id}
 * removes. XStream aliases set the XML element names for descriptors, lists and properties, and
 * failures surface as WorkerRegistryException.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.rest.AbstractRestXMLService;
import com.welreren.oms.invoker.service.rest.WorkerConverterDetails;
import com.welreren.oms.invoker.service.rest.WorkerPropertiesConverter;
import com.thoughtworks.xstream.XStream;

import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.jetbrains.annotations.NotNull;

public class WorkerRegistryRest extends AbstractRestXMLService<WorkerRegistryException> implements WorkerRegistry {
    private final static Log log = LogFactory.getLog("eoms.invoker.worker-registry.rest");

    public WorkerRegistryRest(@NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
            @NotNull URI aServiceUri,
            @NotNull String aUsername,
            @NotNull String aPassword)
    {
        super(aHttpClientBuilderFactory, aServiceUri, aUsername, aPassword);
    }

    /**
     * synchronized on this instance, so register, update and unregister calls from several threads
     * go out one at a time.
     */
    @NotNull
    @Override
    public synchronized WorkerDescriptor register(@NotNull WorkerDescriptor aDescriptor) throws WorkerRegistryException {
        // resolve follows URI rules: if the base path ends in a slash, worker is appended;
        // otherwise it replaces the base's last segment.
        WorkerDescriptor result =  execute(new HttpPost(serviceUri.resolve("worker")), aDescriptor, WorkerDescriptor.class);
        log.info("worker descriptor created " + result);
        return result;
    }

    @NotNull
    @Override
    public synchronized WorkerDescriptor update(long aID, @NotNull Properties aProperties) throws WorkerRegistryException {
        // The ID becomes the last path segment, e.g. ID 42 gives worker/42 under the base.
        WorkerDescriptor result =  execute(new HttpPut(serviceUri.resolve("worker/" + aID)), aProperties, WorkerDescriptor.class);
        log.debug("worker descriptor updated " + result);
        return result;
    }

    @Override
    public synchronized void unregister(long aID) throws WorkerRegistryException {
        executeNoResponse(new HttpDelete(serviceUri.resolve("worker/" + aID)));
    }

    /**
     * Maps the element names worker, workers and properties to WorkerDescriptor, List and
     * Properties, with dedicated converters for descriptors and properties.
     */
    @Override
    protected void initXStream(@NotNull XStream aXStream) {
        aXStream.registerConverter(new WorkerConverterDetails());
        aXStream.alias("workers", List.class);
        aXStream.alias("worker", WorkerDescriptor.class);
        aXStream.registerConverter(new WorkerPropertiesConverter());
        aXStream.alias("properties", Properties.class);
    }

    /**
     * Lets the generic REST base raise this service's checked type from a message or from a caught
     * exception.
     */
    @NotNull
    @Override
    protected WorkerRegistryException createException(@NotNull String aReason) {
        return new WorkerRegistryException(aReason);
    }

    @NotNull
    @Override
    protected WorkerRegistryException createException(@NotNull Exception aReason) {
        return new WorkerRegistryException(aReason);
    }
}
