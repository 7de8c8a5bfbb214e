/*
 * Uploads a file to a spooler HTTP endpoint in fixed-size parts and then commits it. Each part is
 * verified by comparing a locally computed MD5 with the text the server returns. A caller first
 * gets an upload id from createUpload, then calls uploadFile: it splits the file with
 * calculateBounds, sends each part by PUT with retries, and commits with retries. abortUpload
 * deletes an upload. The interrupted flag is volatile and the request map is concurrent, so
 * interruptUpload can run on another thread to stop the loop between parts and cancel registered
 * requests. Every request builds a fresh client from the shared builder and closes it afterwards.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.FileBoundsInputStream;
import com.welreren.oms.invoker.service.security.SecureSignatureService;
import com.welreren.oms.util.Strings;
import com.welreren.oms.util.Threads;
import com.welreren.oms.util.URIs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpoolerHTTPPartsClientService {

    @NotNull private final HttpClientBuilder httpClientBuilder;
    @Nullable private final SecureSignatureService signatureService;
    /**
     * Part requests are keyed by part number so interruptUpload can reach an in-flight PUT; a
     * retry of the same part replaces the earlier entry.
     */
    @NotNull private final Map<Integer, Cancellable> activeFileTransfers;
    @NotNull private final Log log;
    @NotNull private final URI baseUri;
    /**
     * Set only by interruptUpload and never reset, so once it is set every later checkInterrupted
     * call on this instance throws.
     */
    private volatile boolean interrupted;

    public SpoolerHTTPPartsClientService(@NotNull HttpClientBuilder aHttpClientBuilder, @Nullable SecureSignatureService aSignatureService, @NotNull URI aBaseUri, @NotNull Log aLog) {
        try {
            // Every request goes under the base URI plus the segment "upload-job-data-by-parts"; a
            // base ending in /api becomes /api/upload-job-data-by-parts.
            baseUri =  new URIBuilder(aBaseUri)
                    .appendPathSegments("upload-job-data-by-parts")
                    .build();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        httpClientBuilder = aHttpClientBuilder;
        signatureService = aSignatureService;

        activeFileTransfers = new ConcurrentHashMap<>();
        log = aLog;
    }

    /**
     * An IOException from a part that runs out of attempts ends the method before the commit. The
     * interrupt check in between stops a commit if the interruption came while the last part was
     * being sent.
     */
    public void uploadFile(@NotNull File aFile, @NotNull String aUploadId, @NotNull Map<String, Object> aConfigParams)
            throws IOException {

        uploadParts(aFile, aUploadId, aConfigParams);

        checkInterrupted(aUploadId);
        commitUploadWithRetries(aUploadId, aConfigParams);
    }

    /**
     * creates upload
     */
    @NotNull
    public String createUpload(@NotNull File aFile, @NotNull Map<String, String> aUploadParams) throws IOException {
        // The file content is not sent here, only the upload parameters, so existence is the only
        // thing checked about the file.
        if (!aFile.exists())
            throw new IllegalArgumentException(String.format("file `%s` does not exist", aFile.getAbsolutePath()));

        MultipartEntityBuilder builder = URIs.getBuilder(aUploadParams);
        // The signature token is computed over this copy of the parameters, and the same copy is
        // given to buildURI.
        Map<String, String> allParameters = new HashMap<>(aUploadParams);

        if (signatureService != null) {
            try {
                // Any exception from the signature service is rethrown as IllegalStateException
                // rather than IOException.
                builder.addPart("signature", new StringBody(signatureService.getToken(allParameters).getSignatureWithHeader(), ContentType.TEXT_PLAIN));
            } catch (Exception e) {
                throw new IllegalStateException("can't get signature token", e);
            }
        }

        // With no path segments, the upload is created by a POST to the base URI itself.
        URI uri = buildURI(allParameters);

        HttpPost request = new HttpPost(uri);
        request.setEntity(builder.build());

        try (final CloseableHttpClient httpClient = httpClientBuilder.build()) {
            return httpClient.execute(request, response -> {
                int status = response.getCode();
                // Any status below 400 counts as success, and the whole response body is returned
                // as the upload id.
                if (status < HttpStatus.SC_CLIENT_ERROR) {
                    return EntityUtils.toString(response.getEntity());
                }

                throw new IOException(String.format(
                                "upload creation failed for file[%s] uri[%s]: [%d]: \"%s\"",
                                aFile.toPath().toAbsolutePath(), uri, status, response.getReasonPhrase()));
            });
        }
    }

    /**
     * aPartBounds holds {offset, length}. Each attempt opens a new stream over the same byte
     * range, so a retry resends the part from its start. The attempt count and the wait in
     * milliseconds come from config (defaults 1 and 1000). Casting the map value to int requires
     * an Integer there.
     */
    private void uploadPartWithRetry(@NotNull File aFile, @NotNull String aUploadId, int aPartId,
                                     long[] aPartBounds, @NotNull Map<String, Object> aConfigParams)
            throws IOException {

        int counter = 1;
        int maxAttempts = (int) aConfigParams.getOrDefault(
                "eoms.service.resource.spooler.upload-by-parts.max-attempts", 1);
        int retryInterval = (int) aConfigParams.getOrDefault(
                "eoms.service.resource.spooler.upload-by-parts.retry-interval", 1000);

        long length = aPartBounds[1];

        log.debug(String.format("%s offset %d, chunk size %d",
                formatUpload(aUploadId, aPartId), aPartBounds[0], length));

        // With maxAttempts 3, failed attempts 1 and 2 each sleep and increment the counter, a
        // third failure throws IOException, and a success at any point breaks out.
        while (counter <= maxAttempts) {
            boolean uploaded = false;
            try (var partData = new FileBoundsInputStream(aFile.toPath(), aPartBounds[0], (int) aPartBounds[1])) {
                uploaded = uploadPart(aUploadId, aPartId, partData, length);
            } catch (IOException e) {
                log.error(String.format("cannot %s -> retry, attempt %d of %d",
                        formatUpload(aUploadId, aPartId), counter + 1, maxAttempts), e);
            }

            if (!uploaded) {
                // Checked before sleeping, so an interrupted upload neither waits nor retries.
                checkInterrupted(aUploadId);
                if (counter < maxAttempts) {
                    log.error(String.format("error in part upload -> retry, attempt %d of %d", counter + 1, maxAttempts));
                    Threads.sleepSilently(retryInterval);
                    counter++;
                } else {
                    log.error(String.format("cannot %s with expected md5 (out of %d attempts)",
                            formatUpload(aUploadId, aPartId), maxAttempts));
                    throw new IOException(String.format("cannot %s", formatUpload(aUploadId, aPartId)));
                }
            } else {
                log.debug(String.format("%s uploaded", formatUpload(aUploadId, aPartId)));
                break;
            }
        }
    }

    private void uploadParts(@NotNull File aFile, @NotNull String aUploadId, @NotNull Map<String, Object> aConfigParams)
            throws IOException {

        // Parts are numbered from 1 in file order, and interruption is checked before each part
        // starts.
        final List<long[]> partsBounds = calculateBounds(aFile.length(), getChunkSize(aConfigParams));

        int partId = 0;
        for (long[] partBounds : partsBounds) {
            partId++;
            checkInterrupted(aUploadId);
            uploadPartWithRetry(aFile, aUploadId, partId, partBounds, aConfigParams);
        }
    }

    /**
     * Returns true only when the server accepted the part and echoed the matching MD5. A false
     * result lets the caller retry.
     */
    private boolean uploadPart(@NotNull String aUploadId, int aPartId, @NotNull FileBoundsInputStream aPartStream, long length) {
        final String expectedPartMd5;
        try {
            // A failure computing the MD5 becomes IllegalStateException, which is not caught by
            // the retry loop.
            expectedPartMd5 = aPartStream.md5();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        URI uri =
                buildURI(aUploadId, "part", Integer.toString(aPartId));

        var request = new HttpPut(uri);
        var entity = new InputStreamEntity(aPartStream, length, ContentType.APPLICATION_OCTET_STREAM);
        request.setEntity(entity);
        // Registered before execution so interruptUpload can cancel the PUT while it is in flight.
        activeFileTransfers.put(aPartId, request);

        try (final CloseableHttpClient httpClient = httpClientBuilder.build()) {
            return httpClient.execute(request, response -> {
                int status = response.getCode();
                if (status < HttpStatus.SC_CLIENT_ERROR) {
                    String uploadedPartMd5 = readMD5(response.getEntity());
                    // The server body must equal the local MD5 apart from letter case; a mismatch
                    // returns false so the part is sent again.
                    boolean isResultOk = expectedPartMd5.equalsIgnoreCase(uploadedPartMd5);
                    if (!isResultOk) {
                        log.error(String.format("uploaded %s bytes, part md5[%s] differs from expected md5[%s]",
                                Strings.readableFileSize(length), uploadedPartMd5, expectedPartMd5));
                    }
                    return isResultOk;
                }

                log.error(String.format("%s failed for uri [%s], [%d]: \"%s\"",
                        formatUpload(aUploadId, aPartId), uri, status, response.getReasonPhrase()));
                return false;
            });
        } catch (IOException | UncheckedIOException e) {
            log.error(String.format("cannot %s to uri[%s]", formatUpload(aUploadId, aPartId), uri), e);
            return false;
        }
    }

    /**
     * Uses the same config keys and defaults as the part retries. Only IOException is retried, and
     * the last one is rethrown as is.
     */
    private void commitUploadWithRetries(@NotNull String aUploadId, @NotNull Map<String, Object> aConfigParams) throws IOException {
        int counter = 1;
        int maxAttempts = (int) aConfigParams.getOrDefault(
                "eoms.service.resource.spooler.upload-by-parts.max-attempts", 1);
        int retriesInterval = (int) aConfigParams.getOrDefault(
                "eoms.service.resource.spooler.upload-by-parts.retry-interval", 1000);

        while (counter <= maxAttempts) {
            try {
                String md5 = commitUpload(aUploadId);
                log.debug(String.format("%s committed with md5[%s]", formatUpload(aUploadId), md5));
                break;
            } catch (IOException e) {
                if (counter < maxAttempts) {
                    log.error("cannot commit upload -> retry, attempt[" + (counter + 1) + "], maxAttempts[" + maxAttempts + "]", e);
                    Threads.sleepSilently(retriesInterval);
                    counter++;
                } else {
                    log.error("cannot commit upload (out of attempts), attempt[" + counter + "], maxAttempts[" + maxAttempts + "]", e);
                    throw e;
                }
            }
        }
    }

    /**
     * @return md5sum of resulting file in spooler storage
     */
    @NotNull
    private String commitUpload(@NotNull String aUploadId) throws IOException {
        // The commit is a bodyless PUT to the upload's own URI, while parts go to the same URI
        // extended with "part" and the part number.
        URI uri =
                buildURI(aUploadId);

        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
            return httpClient.execute(new HttpPut(uri), response -> {
                int status = response.getCode();
                if (status < HttpStatus.SC_CLIENT_ERROR) {
                    try {
                        return EntityUtils.toString(response.getEntity());
                    } catch (ParseException e) {
                        // A ParseException is wrapped as IllegalStateException, so it ends the
                        // commit without a retry.
                        throw new IllegalStateException(e);
                    }
                }

                throw new IOException(String.format("%s commit failed for uri %s, [%d]: \"%s\"",
                        formatUpload(aUploadId), uri, status, response.getReasonPhrase()));
            });
        }
    }

    /**
     * Cancels the HTTP requests registered so far and marks the upload as stopped, so no further
     * part or commit is attempted.
     */
    public void interruptUpload() {
        // The flag is set before cancelling. A part whose request fails because it was cancelled
        // then finds the flag set in checkInterrupted and stops instead of retrying.
        interrupted = true;
        Set<Integer> fileTransfers = activeFileTransfers.keySet();

        for (var partId : fileTransfers) {
            Cancellable activeFileTransfer = activeFileTransfers.get(partId);
            if (activeFileTransfer != null)
                activeFileTransfer.cancel();
        }
    }

    /**
     * Sends a DELETE to the upload's URI. A status of 400 or above makes the handler throw
     * IOException, which reaches the caller, and the debug line is skipped.
     */
    public void abortUpload(@NotNull String aUploadId) throws IOException
    {
        URI uri = buildURI(aUploadId);

        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
            httpClient.execute(new HttpDelete(uri), response -> {
                int status = response.getCode();
                if (status < HttpStatus.SC_CLIENT_ERROR) {
                    return null;
                }

                throw new IOException(String.format("upload abort failed for upload-id[%s] uri[%s], [%d]: \"%s\"",
                        aUploadId, uri, status, response.getReasonPhrase()));
            });
            log.debug(String.format("upload [%s] aborted", aUploadId));
        }
    }

    @NotNull
    public URI buildURI(@NotNull String ... aArguments) {
        // Passes an empty parameter map, so only the path segments and the signature service shape
        // the URI.
        return buildURI(new HashMap<>(), aArguments);
    }

    @NotNull
    public URI buildURI(@NotNull Map<String, String> aParams, @NotNull String ... aArguments) {
        return URIs.buildURI(signatureService, baseUri, aParams, aArguments);
    }

    private void checkInterrupted(@NotNull String aUploadId) throws IOException {
        if (interrupted)
            throw new IOException(String.format("%s interrupted", formatUpload(aUploadId)));
    }

    @NotNull
    private static String formatUpload(@NotNull String aUploadId) {
        return String.format("upload [%s]", aUploadId);
    }

    @NotNull
    private static String formatUpload(@NotNull String aUploadId, int aUploadPart) {
        return String.format("upload [%s] part [%d]", aUploadId, aUploadPart);
    }

    private static int getChunkSize(@NotNull Map<String, Object> aConfigParams) {
        // Defaults to 1 MiB (1048576 bytes); a configured value must be an Integer for the cast.
        return (int) aConfigParams.getOrDefault(
                "eoms.service.resource.spooler.upload-by-parts.chunk-size", 1 * 1024 * 1024);
    }

    @NotNull
    static List<long[]> calculateBounds(long aLength, long aChunkSize) {
        List<long[]> partsBounds = new ArrayList<>();
        long offset = 0;

        if (aLength > 0) {
            while (offset < aLength) {
                long size = Math.min(aChunkSize, aLength - offset);
                partsBounds.add(new long[] { offset, size });
                offset += size;
            }
        } else { // empty file
            partsBounds.add(new long[] { 0, 0 });
        }

        return partsBounds;
    }

    /**
     * The body is returned untrimmed, so the server's text must be exactly the digest for the
     * comparison in uploadPart to succeed.
     */
    private static String readMD5(@NotNull HttpEntity aEntity) {
        try {
            return EntityUtils.toString(aEntity);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
