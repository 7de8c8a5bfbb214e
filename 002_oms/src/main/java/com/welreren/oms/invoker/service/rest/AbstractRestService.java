/*
 * Sends requests to the host of a fixed service URI with preemptive HTTP Basic credentials and
 * turns each answer into a typed result or an exception of the subclass-chosen type E. The
 * constructor fetches the client builder from the factory and derives the target host and
 * credentials once. Each execute call then builds a fresh client and context, runs the request,
 * maps a status of 400 or above to E carrying the response body, and otherwise hands the entity to
 * a ResponseProcessor. Subclasses choose the wire format through setEntity and readResponse, and
 * build E through the two abstract createException methods.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;

import java.io.IOException;
import java.net.URI;

import org.apache.hc.client5.http.ContextBuilder;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractRestService<E extends Exception>
{
    /**
     * 64 × 1024 = 65536 bytes, available to subclasses.
     */
    protected static final int K_64 = 65536;

    //----------------------------------------------------------------------------------------------
    //
    //  Fields
    //
    //==============================================================================================

    @NotNull protected final URI serviceUri;

    /**
     * build() is called on this builder for every request, so each request gets its own client.
     */
    @NotNull private final HttpClientBuilder         httpClientBuilder;
    /**
     * Holds only scheme, host and port of the service URI; the path and query come from each
     * request.
     */
    @NotNull private final HttpHost                  httpTarget;
    /**
     * Built once in the constructor and attached to every request through the context made in
     * createHttpClientContext.
     */
    @NotNull private final UsernamePasswordCredentials credentials;

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //==============================================================================================

    public AbstractRestService(@NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
                               @NotNull URI                      aServiceUri,
                               @NotNull String                   aUser,
                               @NotNull String                   aPassword)
    {
        serviceUri        = aServiceUri;
        httpClientBuilder = aHttpClientBuilderFactory.getHttpClientBuilder();
        // The null is the InetAddress argument, so the host name is resolved when connecting. A
        // URI without an explicit port gives -1 from getPort(), which HttpHost treats as no port
        // set.
        httpTarget        = new HttpHost(serviceUri.getScheme(),
                                         null,
                                         serviceUri.getHost(),
                                         serviceUri.getPort());
        // UsernamePasswordCredentials takes the password as a char array, hence the conversion.
        credentials        = new UsernamePasswordCredentials(aUser,
                                                             aPassword.toCharArray());
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  createHttpClientContext()
    //
    //==============================================================================================

    @NotNull
    private HttpClientContext createHttpClientContext(@NotNull HttpHost aHttpTarget)
    {
        // Preemptive Basic auth sends the Authorization header with the first request instead of
        // waiting for a 401 challenge, so each call needs one round trip. A new context is made
        // per request, so no auth state carries over between calls.
        return ContextBuilder.create()
                             .preemptiveBasicAuth(aHttpTarget, credentials)
                             .build();
    }

    /**
     * Hook for the body format: the three-argument execute calls it on the request before sending,
     * and implementations serialize aEntity and attach it to aMethod.
     */
    protected abstract void setEntity(@NotNull BasicClassicHttpRequest aMethod, @NotNull Object aEntity);

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  getServiceUri()
    //
    //==============================================================================================

    @NotNull
    public final URI getServiceUri()
    {
        return serviceUri;
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  executeNoResponse()
    //
    //==============================================================================================

    protected void executeNoResponse(@NotNull ClassicHttpRequest aMethod) throws E
    {
        // The processor ignores the entity and returns a boxed true only to satisfy the non-null
        // result; the body is never read, while a status of 400 or above still throws E.
        execute(aMethod,
                aEntity -> true);
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  execute()
    //
    //==============================================================================================

    @NotNull
    protected <T> T execute(@NotNull ClassicHttpRequest aMethod,
                            @NotNull Class<T>           aResponseClass) throws E
    {
        // The success body is read by the subclass's readResponse; an IOException from it is
        // caught in the core execute and turned into E.
        return execute(aMethod,
                       aEntity -> readResponse(aEntity,
                                               aResponseClass));
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  execute()
    //
    //==============================================================================================

    @NotNull
    protected <T> T execute(@NotNull BasicClassicHttpRequest aMethod,
                            @NotNull Object                  aEntity,
                            @NotNull Class<T>                aResponseClass) throws E
    {
        // The body is set on the request object itself, so the same request sent again later
        // carries this body too.
        setEntity(aMethod, aEntity);
        return execute(aMethod, aResponseClass);
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  readResponse()
    //
    //==============================================================================================

    @NotNull
    protected abstract <T> T readResponse(@NotNull HttpEntity aEntity,
                                          @NotNull Class<T>   aResponseClass) throws IOException;

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  execute()
    //
    //==============================================================================================

    @NotNull
    protected <T> T execute(@NotNull ClassicHttpRequest aRequest,
                            @NotNull ResponseProcessor<T> aResponseProcessor) throws E
    {
        try
        {
            // A client is built and closed for every call, so no connections are kept between
            // requests. The response is closed first, by the inner try, then the client.
            try (CloseableHttpClient client = httpClientBuilder.build())
            {
                // executeOpen leaves the response open so the processor can stream the entity; the
                // inner try-with-resources closes it once process returns or throws, which is why
                // processing happens inside this block.
                try (ClassicHttpResponse response = client.executeOpen(httpTarget,
                                                               aRequest,
                                                               createHttpClientContext(httpTarget)))
                {
                    int status = response.getCode();

                    // HttpStatus.SC_CLIENT_ERROR is 400, so every 4xx and 5xx code, e.g. 404,
                    // throws E with the body read as text. Codes below 400 go on to the processor.
                    if (status >= HttpStatus.SC_CLIENT_ERROR)
                        throw createException(aRequest.getRequestUri(),
                                              status,
                                              EntityUtils.toString(response.getEntity()));


                    // The entity is handed over while the response is still open, so the processor
                    // must finish reading it before it returns.
                    return aResponseProcessor.process(response.getEntity());
                }
            }
        }
        catch (IOException | ParseException aException)
        {
            // Only IOException and HttpCore's ParseException, e.g. from EntityUtils.toString, are
            // wrapped through createException(Exception); runtime exceptions pass through
            // unchanged.
            throw createException(aException);
        }
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  createException()
    //
    //==============================================================================================

    @NotNull
    protected E createException(@NotNull String aUrl, int aStatus, @NotNull String aResponse)
    {
        // For example, request URI "/x", status 404 and body "not found" give the message: Request
        // failed, url="/x", response=[404] not found.
        return createException(String.format("Request failed, url=\"%s\", response=[%s] %s",
                                             aUrl,
                                             aStatus,
                                             aResponse));
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  createException()
    //
    //==============================================================================================

    @NotNull
    protected abstract E createException(@NotNull String aMessage);

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  createException()
    //
    //==============================================================================================

    @NotNull
    protected abstract E createException(@NotNull Exception aException);

    //==============================================================================================


    //==============================================================================================
    //
    //  ResponseProcessor
    //
    //==============================================================================================

    protected interface ResponseProcessor<T>
    {
        /**
         * Turns the still-open response entity into the result, which must not be null; an
         * IOException thrown here is converted to E by execute.
         */
        @NotNull
        T process(@NotNull HttpEntity aEntity) throws IOException;
    }

    //==============================================================================================

}
