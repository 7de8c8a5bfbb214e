/*
 * Uploads a local file to a spooler HTTP endpoint in parts, and checks each part against an md5
 * the server returns. uploadFile runs the sequence. createUpload POSTs the upload parameters and
 * reads back an upload id, uploadParts PUTs each part with retries, and commitUploadWithRetries
 * PUTs to the upload's URI. Any failure after creation triggers abortUpload, which sends a DELETE.
 * Every URI hangs under the base URI plus the "upload-job-data-by-parts" segment, and each request
 * builds its own client from the shared builder and closes it afterwards. activeFileTransfers
 * holds the in-flight part requests so that interruptUpload can cancel them.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.security.HashUtil;
import com.welreren.oms.invoker.service.security.SecureSignatureService;
import com.welreren.oms.util.Strings;
import com.welreren.oms.util.Threads;
import com.welreren.oms.util.URIs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpoolerHTTPPartsClientService {
    @NotNull
    private final HttpClientBuilder httpClientBuilder;
    @Nullable
    private final SecureSignatureService signatureService;
    /**
     * Maps part number to its PUT request; a concurrent map, so interruptUpload can walk it while
     * an upload adds entries.
     */
    @NotNull
    private final Map<Integer, Cancellable> activeFileTransfers;
    @NotNull
    private final URI baseUri;
    @NotNull
    private final Log log;

    public SpoolerHTTPPartsClientService(
        @NotNull HttpClientBuilder aHttpClientBuilder,
        @Nullable SecureSignatureService aSignatureService,
        @NotNull URI aBaseUri,
        @NotNull Log aLog
    ) {
        try {
            var uriBuilder = new URIBuilder(aBaseUri);
            // For example, a base path /api becomes /api/upload-job-data-by-parts, and buildURI
            // works from that extended URI.
            baseUri = uriBuilder.appendPathSegments("upload-job-data-by-parts").build();
        } catch (URISyntaxException e) {
            // The syntax error is rethrown unchecked, so the constructor declares no checked
            // exception.
            throw new IllegalStateException(e);
        }
        httpClientBuilder = aHttpClientBuilder;
        signatureService = aSignatureService;
        activeFileTransfers = new ConcurrentHashMap<>();
        log = aLog;
    }

    /**
     * @param aFile Файл, который нужно залить полностью
     * @param aUploadParams Параметры, нужные только на создании сервером записи об upload,
     *                      после этого они больше не пригодятся
     * @param aConfigParams - chunk-size, max-attempts, retry-interval
     *
     * @return id for created upload on the server
     */
    public @NotNull String uploadFile(
        @NotNull File aFile, @NotNull Map<String, String> aUploadParams, @NotNull Map<String, Object> aConfigParams
    ) throws IOException {
        // Checked before any request, so a missing file never creates a record on the server.
        if (!aFile.exists()) {
            throw new IllegalArgumentException(String.format("file `%s` does not exist", aFile.getAbsolutePath()));
        }
        // createUpload sits outside the try, so if it fails there is no upload id and nothing is
        // aborted.
        var result = createUpload(aFile, aUploadParams);
        try {
            uploadParts(aFile, result, aConfigParams);
            commitUploadWithRetries(result, aConfigParams);
        } catch (IOException | RuntimeException e) {
            // Abort is best effort: its own failure is attached as suppressed, and the original
            // upload or commit error is the one rethrown.
            try {
                abortUpload(result);
            } catch (IOException abortError) {
                e.addSuppressed(abortError);
            }
            throw e;
        }
        return result;
    }

    /**
     * Sends the parameters as a multipart POST body and passes the same map to buildURI; the plain
     * response body is taken as the new upload id.
     */
    public @NotNull String createUpload(@NotNull File aFile, @NotNull Map<String, String> aUploadParams)
    throws IOException {
        var builder = URIs.getBuilder(aUploadParams);
        // A separate copy of the caller's map is handed to the signer and to buildURI.
        Map<String, String> allParameters = new HashMap<>(aUploadParams);
        if (signatureService != null) {
            try {
                // The signature is computed over the upload parameters and added as one more text
                // part of the body.
                builder = builder.addPart("signature", new StringBody(
                    signatureService.getToken(allParameters).getSignatureWithHeader(), ContentType.TEXT_PLAIN
                ));
            } catch (Exception e) {
                throw new IllegalStateException("can't get signature token", e);
            }
        }
        var uri = buildURI(allParameters);
        var request = new HttpPost(uri);
        request.setEntity(builder.build());

        try (
            var httpClient = httpClientBuilder.build();
            var response = httpClient.execute(request);
        ) {
            var status = response.getCode();
            // Only status 400 and above counts as failure, so 2xx and 3xx responses both go on to
            // read an id.
            if (status >= 400) {
                throw new IllegalStateException(String.format(
                    "upload creation failed for file[%s] uri[%s]: [%d]: \"%s\"",
                    aFile.toPath().toAbsolutePath(), uri, status, response.getReasonPhrase()
                ));
            }
            String uploadId;
            try {
                // The whole body text is used as the id, with no parsing or trimming.
                uploadId = EntityUtils.toString(response.getEntity());
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
            log.debug(String.format(
                "%s created for `%s` (size %s)",
                formatUpload(uploadId), aFile.toPath(), Strings.readableFileSize(aFile.length())
            ));
            return uploadId;
        }
    }

    private int getChunkSize(@NotNull Map<String, Object> aConfigParams) {
        // The configured value must be an Integer for this cast; when the key is absent the
        // default is 1 MiB.
        return (int) aConfigParams.getOrDefault(
            "eoms.service.resource.spooler.upload-by-parts.chunk-size",
            1024 * 1024
        );
    }

    /**
     * Splits the file into {offset, size} pairs. A 2.5 MiB file with 1 MiB chunks gives
     * {0,1048576}, {1048576,1048576}, {2097152,524288}.
     */
    private @NotNull List<long[]> createPartsBounds(
        @NotNull File aFile, @NotNull Map<String, Object> aConfigParams
    ) {
        var partsBounds = new ArrayList<long[]>();
        var chunkSize = getChunkSize(aConfigParams);
        long offset = 0, size, fileLength = aFile.length();
        if (fileLength > 0) {
            while (offset < fileLength) {
                // The min trims the last part to the bytes that remain, so offsets never pass the
                // file length.
                size = Math.min(chunkSize, (fileLength) - offset);
                partsBounds.add(new long[]{offset, size});
                offset += size;
            }
        } else {
            // An empty file still yields one zero-length part, so one part is uploaded and
            // committed.
            partsBounds.add(new long[]{0L, 0L});
        }
        return partsBounds;
    }

    private void uploadPartWithRetry(
        @NotNull File aFile, @NotNull String aUploadId, int aPartId,
        long[] aPartBounds, @NotNull Map<String, Object> aConfigParams
    ) throws IOException {
        // The default of 1 means a single try with no retry; both values must be Integers, and the
        // interval is in milliseconds.
        var maxAttempts = (int) aConfigParams.getOrDefault(
            "eoms.service.resource.spooler.upload-by-parts.max-attempts",
            1
        );
        var retriesInterval = (int) aConfigParams.getOrDefault(
            "eoms.service.resource.spooler.upload-by-parts.retry-interval",
            1000
        );
        // The part is read once before the loop, so every retry resends the same bytes; a read
        // failure here propagates and is never retried.
        var partBuffer = getPartData(aFile, aPartBounds);
        log.debug(String.format(
            "%s bounds [%d..%d] size %s",
            formatUpload(aUploadId, aPartId), aPartBounds[0], aPartBounds[1], Strings.readableFileSize(aFile.length())
        ));
        // With maxAttempts 3: attempts 1 and 2 fail and each is followed by a sleep, and a failing
        // attempt 3 throws IOException. With maxAttempts 0 or less the loop never runs and the
        // part is skipped with no error.
        var attempts = 1;
        while (attempts <= maxAttempts) {
            // uploadPart throws instead of returning false when the request was cancelled, so a
            // cancellation ends the loop at once.
            if (uploadPart(aUploadId, aPartId, partBuffer)) {
                log.debug(String.format("%s uploaded", formatUpload(aUploadId, aPartId)));
                break;
            } else if (attempts < maxAttempts) {
                log.error(String.format("error in part upload -> retry, attempt %d of %d", attempts + 1, maxAttempts));
                Threads.sleepSilently(retriesInterval);
                attempts++;
            } else {
                log.error(String.format(
                    "cannot %s with expected md5 (out of %d attempts)", formatUpload(aUploadId, aPartId), maxAttempts
                ));
                throw new IOException(String.format("cannot %s", formatUpload(aUploadId, aPartId)));
            }
        }
    }

    private void uploadParts(
        @NotNull File aFile, @NotNull String aUploadId, @NotNull Map<String, Object> aConfigParams
    ) throws IOException {
        var partsBounds = createPartsBounds(aFile, aConfigParams);
        // Part ids are 1-based and follow file order; parts go up one after another, never in
        // parallel.
        var partId = 0;
        for (var partBounds : partsBounds) {
            ++partId;
            uploadPartWithRetry(aFile, aUploadId, partId, partBounds, aConfigParams);
        }
    }

    /**
     * Opens the file for each part and skips to the offset; the int cast of size holds because
     * chunk sizes come from an int.
     */
    private byte[] getPartData(@NotNull File aFile, long[] partBounds) throws IOException {
        var offset = partBounds[0];
        var size = (int) partBounds[1];

        byte[] result;
        // A {0,0} bound, the empty-file case, returns an empty array without opening the file.
        if (offset == 0 && size == 0) {
            result = new byte[0];
        } else {
            result = new byte[size];
            try (var is = Files.newInputStream(aFile.toPath())) {
                is.skip(offset);
                // A single read must fill the whole buffer; a shorter read becomes an IOException.
                var n = is.read(result, 0, size);
                if (n != size) {
                    throw new IOException(String.format(
                        "cannot read %d bytes from source file %s", size, aFile.getAbsolutePath()
                    ));
                }
            }
        }

        return result;
    }

    /**
     * Returns false on an error status, an I/O failure or an md5 mismatch, so the caller can
     * retry. Only hashing and response-parsing failures and a cancelled request throw.
     */
    private boolean uploadPart(@NotNull String aUploadId, int aPartId, byte[] aPartBuffer) {
        String expectedPartMd5;
        try {
            // The md5 of the exact bytes sent is later compared, ignoring case, with the md5 text
            // the server answers with.
            expectedPartMd5 = aPartBuffer.length > 0 ? HashUtil.md5(aPartBuffer) : HashUtil.md5(new byte[0]);
        } catch (Exception e) {
            throw new IllegalStateException("can't calculate md5 hash", e);
        }

        var uri = buildURI(aUploadId, "part", Integer.toString(aPartId));
        var request = new HttpPut(uri);
        request.setEntity(new ByteArrayEntity(aPartBuffer, ContentType.APPLICATION_OCTET_STREAM));
        // The request is registered before execute, so interruptUpload can cancel it while it is
        // still in flight.
        activeFileTransfers.put(aPartId, request);
        try (
            var httpClient = httpClientBuilder.build();
            var response = httpClient.execute(request);
        ) {
            var status = response.getCode();
            // A part counts as uploaded only when the status is below 400 and the returned md5
            // matches.
            if (status < 400) {
                String uploadedPartMd5;
                try {
                    uploadedPartMd5 = EntityUtils.toString(response.getEntity());
                } catch (ParseException e) {
                    throw new IllegalStateException(e);
                }
                var isResultOk = expectedPartMd5.equalsIgnoreCase(uploadedPartMd5);
                if (!isResultOk) {
                    log.error(String.format(
                        "uploaded %s bytes, part md5[%s] differs from expected md5[%s]",
                        Strings.readableFileSize(aPartBuffer.length),uploadedPartMd5, expectedPartMd5
                    ));
                }
                return isResultOk;
            } else {
                log.error(String.format(
                    "%s failed for uri [%s], [%d]: \"%s\"",
                    formatUpload(aUploadId, aPartId), uri, status, response.getReasonPhrase()
                ));
            }
        } catch (IOException e) {
            // Cancellation escapes as an unchecked exception, so uploadFile's catch aborts the
            // upload instead of retrying the part.
            if (request.isCancelled()) {
                throw new UncheckedIOException(e);
            }
            // Any other I/O failure is logged and falls through to return false, which the caller
            // treats as retryable.
            log.error(String.format(
                "cannot %s to uri[%s]",
                formatUpload(aUploadId, aPartId), uri
            ), e);
        }
        return false;
    }

    private void commitUploadWithRetries(
        @NotNull String aUploadId,
        @NotNull Map<String, Object> aConfigParams
    ) throws IOException {
        var maxAttempts = (int) aConfigParams.getOrDefault(
            "eoms.service.resource.spooler.upload-by-parts.max-attempts",
            1
        );
        var retriesInterval = (int) aConfigParams.getOrDefault(
            "eoms.service.resource.spooler.upload-by-parts.retry-interval",
            1000
        );

        // Stops at the first successful commit and rethrows the last IOException once attempts run
        // out; with maxAttempts 0 or less no commit request is sent.
        for (var attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                var md5 = commitUpload(aUploadId);
                log.debug(String.format("%s committed with md5[%s]", formatUpload(aUploadId), md5));
                break;
            } catch (IOException e) {
                if (attempt < maxAttempts) {
                    log.error(
                        "cannot commit upload -> retry, attempt[" + (attempt + 1) + "]," +
                            " maxAttempts[" + maxAttempts + "]",
                        e
                    );
                    Threads.sleepSilently(retriesInterval);
                } else {
                    log.error(
                        "cannot commit upload (out of attempts), " +
                            "attempt[" + attempt + "], maxAttempts[" + maxAttempts + "]"
                    );
                    throw e;
                }
            }
        }
    }

    /**
     * PUT with no body to the upload's own URI; the returned text is the server's md5 and is used
     * only for logging.
     */
    private @NotNull String commitUpload(@NotNull String aUploadId) throws IOException {
        var uri = buildURI(aUploadId);
        try (
            var httpClient = httpClientBuilder.build();
            var response = httpClient.execute(new HttpPut(uri));
        ) {
            var status = response.getCode();
            if (status < 400) {
                try {
                    return EntityUtils.toString(response.getEntity());
                } catch (ParseException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                throw new IOException(String.format(
                    "%s commit failed for uri %s, [%d]: \"%s\"",
                    formatUpload(aUploadId), uri, status, response.getReasonPhrase()
                ));
            }
        }
    }


    /**
     * Cancels every request registered on this instance; the null check covers a key whose value
     * is gone by the time of lookup.
     */
    public void interruptUpload() {
        var fileTransfers = activeFileTransfers.keySet();
        for (var partId : fileTransfers) {
            var activeFileTransfer = activeFileTransfers.get(partId);
            if (activeFileTransfer != null) {
                activeFileTransfer.cancel();
            }
        }
    }

    /**
     * DELETE on the upload's URI; a status of 400 or above becomes an IOException, which
     * uploadFile attaches as a suppressed error.
     */
    public void abortUpload(String aUploadId) throws IOException {
        var uri = buildURI(aUploadId);
        try (
            var httpClient = httpClientBuilder.build();
            var response = httpClient.execute(new HttpDelete(uri));
        ) {
            var status = response.getCode();
            if (status >= 400) {
                throw new IOException(String.format(
                    "upload abort failed for upload-id[%s] uri[%s], [%d]: \"%s\"",
                    aUploadId, uri, status, response.getReasonPhrase()
                ));
            }
            log.debug(String.format("upload [%s] aborted", aUploadId));
        }
    }


    /**
     * Builds a URI with an empty parameter map; callers pass the upload id, then "part" and the
     * part number for part requests.
     */
    public @NotNull URI buildURI(@NotNull String... aArguments) {
        return buildURI(new HashMap<>(), aArguments);
    }

    public @NotNull URI buildURI(@NotNull Map<String, String> aParams, @NotNull String... aArguments) {
        // Every URI goes through URIs.buildURI together with the signature service, which may be
        // null.
        return URIs.buildURI(this.signatureService, this.baseUri, aParams, aArguments);
    }


    /**
     * Both formatUpload overloads give the common prefix for log and error messages, with or
     * without the part number.
     */
    private static @NotNull String formatUpload(@NotNull String aUploadId) {
        return String.format("upload [%s]", aUploadId);
    }

    private static @NotNull String formatUpload(@NotNull String aUploadId, int aUploadPart) {
        return String.format("upload [%s] part [%d]", aUploadId, aUploadPart);
    }
}
