/*
 * Uploads one file to a spooler HTTP endpoint in two phases: transfer posts a signed multipart
 * request and keeps the response body as a token, then commit or rollback posts to the same base
 * URI with the action and that token as query parameters. The boolean flags enforce the order of
 * calls: one transfer first, then either one commit or one rollback. Interrupt cancels a transfer
 * that is still running and blocks any later transfer or commit, while rollback stays allowed.
 * Commit returns a locator built from the two job ids and the uploaded file's name. Each request
 * builds a fresh client from the shared builder.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.security.SecureSignatureService;
import com.welreren.oms.util.URIs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.jetbrains.annotations.NotNull;

public class SpoolerHTTPResourceProducer
  implements ResourceProducer
{
  private static final Log log = LogFactory.getLog("eoms.invoker.http-resource-producer");

  @NotNull
  private final HttpClientBuilder httpClientBuilder;
  @NotNull
  private final SecureSignatureService signatureService;
  @NotNull
  private final URI baseUri;
  @NotNull
  private final String infoJobId;
  @NotNull
  private final String spoolJobId;
  @NotNull
  private final String folderName;

  /**
   * commitMarked and transferMarked are set only after a successful response, so a failed call
   * leaves them false and the guards allow a retry; rollbackMarked is set before its request is
   * sent.
   */
  private boolean rollbackMarked = false;
  private boolean commitMarked = false;
  private boolean transferMarked = false;
  /**
   * These fields are volatile because interrupt may run on another thread while transfer is
   * blocked inside execute.
   */
  private volatile boolean interrupted = false;

  private volatile Cancellable fileTransfer;
  private String dataFilename;
  /**
   * Response body of a successful transfer; once it is non-null, buildURI adds it to every later
   * URI so the server can match commit or rollback to the upload.
   */
  private String token;

  public SpoolerHTTPResourceProducer(@NotNull HttpClientBuilder aHttpClientBuilder, @NotNull SecureSignatureService aSecureSignatureService, @NotNull URI aBaseUri, @NotNull String aInfoJobId, @NotNull String aSpoolJobId, @NotNull String aFolderName)
  {
    httpClientBuilder = aHttpClientBuilder;
    signatureService = aSecureSignatureService;
    try
    {
      baseUri = new URIBuilder(aBaseUri).appendPathSegments("upload-job-data").build();
    } catch (URISyntaxException e)
    {
      throw new IllegalStateException(e);
    }

    infoJobId = aInfoJobId;
    spoolJobId = aSpoolJobId;
    folderName = aFolderName;
  }

  @NotNull
  @Override
  public ResourceLocator commit()
    throws IOException
  {
    if (rollbackMarked)
      throw new IllegalStateException("producer already marked as rollback");

    if (commitMarked)
      throw new IllegalStateException("producer already marked as committed");

    if (interrupted)
      throw new IllegalStateException("producer already interrupted");

    if (!transferMarked)
      throw new IllegalStateException("data not transferred");

    final URI uri = buildURI("commit");
    try (CloseableHttpClient httpClient = httpClientBuilder.build();
         CloseableHttpResponse response = httpClient.execute(new HttpPost(uri)))
    {
      int status = response.getCode();
      // A status of 400 or above throws IllegalStateException rather than IOException, and
      // commitMarked stays false.
      if (status >= 400)
        throw new IllegalStateException(String.format("Commit failed for token[%s] to uri[%s], response [%d]: \"%s\"", token, uri, status, response.getReasonPhrase()));

      commitMarked = true;
      log.debug("committed token[" + token + "]");
    }
    // dataFilename was recorded by transfer, which the transferMarked guard requires to have
    // succeeded.
    return new SpoolerHTTPResourceLocator(infoJobId, spoolJobId, dataFilename);
  }

  @Override
  public void interrupt() throws IllegalStateException
  {
    if (rollbackMarked)
      throw new IllegalStateException("producer already marked as rollback");

    if (commitMarked)
      throw new IllegalStateException("producer already marked as committed");

    // The flag is set before cancelling, so later transfer and commit calls are rejected even when
    // no request is running.
    interrupted = true;
    if (null != fileTransfer)
    {
      // Cancelling aborts the request that transfer is executing, which makes its execute call
      // fail with an IOException.
      fileTransfer.cancel();
      fileTransfer = null;
    }
  }

  @Override
  public void rollback() throws IllegalStateException
  {
    if (rollbackMarked)
      throw new IllegalStateException("producer already marked as rollback");

    if (commitMarked)
      throw new IllegalStateException("producer already marked as committed");

    // The flag is set before the server call, so a failed rollback cannot be attempted again.
    // Without a completed transfer there is no token, so no request is sent.
    rollbackMarked = true;
    if (transferMarked)
    {
      URI uri = buildURI("rollback");
      try (CloseableHttpClient httpClient = httpClientBuilder.build();
           CloseableHttpResponse response = httpClient.execute(new HttpPost(uri)))
      {
        int status = response.getCode();
        if (status >= 400)
          throw new IOException(String.format("rollback failed for token[%s] uri[%s], response (%d): %s", token, uri, status, response.getReasonPhrase()));

        log.debug(String.format("rolled back token[%s]", token));
      } catch (IOException e)
      {
        log.warn(e.getMessage(), e);
      }
    }
  }

  @Override
  public void transfer(@NotNull File aFile) throws IOException
  {
    if (rollbackMarked)
      throw new IllegalStateException("producer already marked as rollback");

    if (commitMarked)
      throw new IllegalStateException("producer already marked as committed");

    if (interrupted)
      throw new IllegalStateException("producer already interrupted");

    if (transferMarked)
      throw new IllegalStateException("producer already marked as transfer-complete");

    final Map<String, String> urlParameters = new HashMap<>();
    // buildURI fills urlParameters with action=transfer, and this map is then included in the
    // signed parameters.
    final URI uri = buildURI("transfer", urlParameters);

    final Map<String, String> multiPartParameters = new HashMap<>();

    dataFilename = aFile.getName();
    multiPartParameters.put("info-job-id", infoJobId);
    multiPartParameters.put("job-id", spoolJobId);
    multiPartParameters.put("file", dataFilename);
    multiPartParameters.put("folder", folderName);

    final MultipartEntityBuilder builder = URIs.getBuilder(multiPartParameters);

    // The signature covers the URL and multipart parameters together, for example action plus
    // info-job-id, job-id, file and folder.
    Map<String, String> allParameters = new HashMap<>(urlParameters);
    allParameters.putAll(multiPartParameters);
    try
    {
      // Any failure while signing is wrapped as IllegalStateException, so no request is sent.
      builder.addPart("signature", new StringBody(signatureService.getToken(allParameters).getSignatureWithHeader(), ContentType.TEXT_PLAIN));
    } catch (Exception e)
    {
      throw new IllegalStateException(e);
    }

    String fileName = aFile.getName();
    // The file part is named after the file itself, the same value sent as the "file" parameter.
    builder.addPart(fileName, new FileBody(aFile, ContentType.DEFAULT_BINARY, fileName));

    HttpPost request = new HttpPost(uri);
    request.setEntity(builder.build());

    // The request is published before execute so that interrupt can cancel it while it is in
    // flight.
    fileTransfer = request;
    try (CloseableHttpClient httpClient = httpClientBuilder.build();
         CloseableHttpResponse response = httpClient.execute(request))
    {
      int status = response.getCode();
      if (status >= 400)
        throw new IOException(String.format("transfer failed for file[%s] uri[%s], response (%d): %s", aFile.getAbsolutePath(), uri, status, response.getReasonPhrase()));

      try
      {
        // The whole response body becomes the token used by commit and rollback.
        token = EntityUtils.toString(response.getEntity());
      } catch (ParseException e)
      {
        throw new IOException(e);
      }

      transferMarked = true;
      log.debug("file-transfer complete: file[" + aFile.getAbsolutePath() + "], token[" + token + "]");
    } catch (IOException e)
    {
      // I/O failures and error statuses are logged and rethrown. transferMarked then stays false,
      // and a later commit fails with "data not transferred".
      log.warn(e.getMessage(), e);
      throw e;
    }
  }

  @NotNull
  private URI buildURI(@NotNull String aAction)
  {
    return buildURI(aAction, new HashMap<>());
  }

  @NotNull
  private URI buildURI(@NotNull String aAction, @NotNull Map<String, String> aUriParams)
  {
    // The map is changed in place, which lets transfer see the action and token in the parameters
    // it signs.
    aUriParams.put("action", aAction);
    if (null != token)
      aUriParams.put("token", token);
    return URIs.buildURI(signatureService, baseUri, aUriParams);
  }
}
