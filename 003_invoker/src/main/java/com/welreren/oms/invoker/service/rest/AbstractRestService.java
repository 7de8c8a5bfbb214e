/*
 * Base for REST clients that send each request to the host of the service URI with preemptive
 * basic authentication, and that turn every failure into the subclass's exception type E. All
 * execute overloads end in the ResponseProcessor variant. It builds a client per call, turns a
 * status of 400 or above into createException with the response body, and wraps I/O and parse
 * errors. Subclasses provide entity serialization, response reading and both exception factories.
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
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractRestService<E extends Exception>
{

  protected static final int K_64 = 65536;

  @NotNull
  private final HttpClientBuilder httpClientBuilder;

  @NotNull
  private final HttpHost httpTarget;

  @NotNull
  private final UsernamePasswordCredentials credentials;
  @NotNull
  protected final URI serviceUri;

  public AbstractRestService(@NotNull HttpClientBuilderFactory aHttpClientBuilderFactory, @NotNull URI aServiceUri, @NotNull String aUser, @NotNull String aPassword)
  {
    serviceUri = aServiceUri;
    httpClientBuilder = aHttpClientBuilderFactory.getHttpClientBuilder();
    // Only scheme, host and port form the target; the path comes from each request's own URI.
    httpTarget = new HttpHost(serviceUri.getScheme(), null, serviceUri.getHost(), serviceUri.getPort());
    credentials = new UsernamePasswordCredentials(aUser, aPassword.toCharArray());
  }

  @NotNull
  private HttpClientContext createHttpClientContext(@NotNull HttpHost aHttpTarget)
  {
    // Preemptive mode sends the credentials with the first request instead of waiting for a 401
    // challenge; a new context is built for each call.
    return ContextBuilder.create().preemptiveBasicAuth(aHttpTarget, credentials).build();
  }

  @NotNull
  public final URI getServiceUri()
  {
    return serviceUri;
  }

  protected void executeNoResponse(@NotNull ClassicHttpRequest aMethod) throws E
  {
    // The processor ignores the entity and returns true only to meet the non-null contract.
    execute(aMethod, (m) -> true);
  }

  @NotNull
  protected <T> T execute(@NotNull ClassicHttpRequest aMethod, @NotNull Class<T> aResponseClass) throws E
  {
    return execute(aMethod, (e) -> readResponse(e, aResponseClass));
  }

  @NotNull
  protected <T> T execute(@NotNull BasicClassicHttpRequest aMethod, @NotNull Object aEntity, @NotNull Class<T> aResponseClass) throws E
  {
    // The entity is set on the caller's request object before it is executed.
    setEntity(aMethod, aEntity);
    return execute(aMethod, aResponseClass);
  }

  @NotNull
  protected <T> T execute(@NotNull ClassicHttpRequest aRequest, @NotNull ResponseProcessor<T> aResponseProcessor) throws E
  {
    try (CloseableHttpClient client = httpClientBuilder.build();
         ClassicHttpResponse response = client.executeOpen(httpTarget, aRequest, createHttpClientContext(httpTarget))
    )
    {
      int status = response.getCode();
      if (status >= 400)
      {
        // The error body is read into the message, and a failure while reading it is caught below
        // and wrapped instead.
        throw createException(aRequest.getRequestUri(), status, EntityUtils.toString(response.getEntity()));
      }
      // The processor runs inside the try, so it reads the entity before the response and client
      // are closed.
      return aResponseProcessor.process(response.getEntity());
    } catch (IOException | ParseException e)
    {
      throw createException(e);
    }
  }

  protected abstract void setEntity(@NotNull BasicClassicHttpRequest aMethod, @NotNull Object aEntity);

  @NotNull
  protected abstract <T> T readResponse(@NotNull HttpEntity aEntity, @NotNull Class<T> aResponseClass) throws IOException;

  @NotNull
  protected E createException(@NotNull String aUrl, int aStatus, @NotNull String aResponse)
  {
    // For example, url /jobs with status 404 and body "missing" gives: Request failed,
    // url="/jobs", response=[404] missing.
    return createException(String.format("Request failed, url=\"%s\", response=[%s] %s", aUrl, aStatus, aResponse));
  }

  @NotNull
  protected abstract E createException(@NotNull String aMessage);

  @NotNull
  protected abstract E createException(@NotNull Exception aException);

  protected interface ResponseProcessor<T>
  {
    @NotNull
    T process(@NotNull HttpEntity aEntity) throws IOException;
  }
}
