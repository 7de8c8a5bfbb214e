/*
 * Implements ResourceProducer by uploading a file to the spooler in parts through
 * SpoolerHTTPPartsClientService and returning a locator for it. The expected order is transfer,
 * then commit or rollback, and checkState makes those two final: any later call throws
 * IllegalStateException. Once a transfer succeeds, another is refused. A transfer that failed may
 * be called again, and it first aborts the earlier upload id. commit makes no request, because
 * uploadFile already committed the upload on the server.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.jetbrains.annotations.NotNull;

public class SpoolerHTTPPartsResourceProducer implements ResourceProducer {

    private static final Log log = LogFactory.getLog("eoms.invoker.http-by-parts-resource-producer");

    private boolean rollbackMarked = false;
    private boolean commitMarked = false;
    private boolean transferMarked = false;
    /**
     * Volatile because interrupt may be called on another thread while transfer is running.
     */
    private volatile boolean interruptMarked = false;

    private String dataFilename;
    /**
     * Set by createUpload and kept after transfer so rollback can delete the upload on the server.
     */
    private String uploadId;

    private final Map<String, Object> producerConfigParams;

    @NotNull private final SpoolerHTTPPartsClientService uploadClientService;
    @NotNull private final String infoJobId;
    @NotNull private final String spoolJobId;
    @NotNull private final String folderName;
    private final int chunkSizeBytes;

    public SpoolerHTTPPartsResourceProducer(@NotNull HttpClientBuilder aHttpClientBuilder, @NotNull SecureSignatureService aSignatureService,
                                        @NotNull URI aBaseUri, @NotNull Map<String, Object> aConfigParams, @NotNull String aInfoJobId,
                                        @NotNull String aSpoolJobId, @NotNull String aFolderName, int aChunkSizeBytes) {

        uploadClientService = new SpoolerHTTPPartsClientService(aHttpClientBuilder, aSignatureService, aBaseUri, log);
        producerConfigParams = aConfigParams;
        infoJobId = aInfoJobId;
        spoolJobId = aSpoolJobId;
        folderName = aFolderName;
        chunkSizeBytes = aChunkSizeBytes;
    }

    @Override
    public void transfer(@NotNull File aFile) throws IOException {
        checkState();

        if (interruptMarked)
            throw new IllegalStateException("producer already interrupted");

        if (transferMarked)
            throw new IllegalStateException("producer already marked as transfer-complete");

        dataFilename = aFile.getName();

        // заполняем доп. параметры в multipart
        Map<String, String> multiPartParams = new HashMap<>();
        multiPartParams.put("info-job-id", infoJobId);
        multiPartParams.put("job-id", spoolJobId);
        multiPartParams.put("file", dataFilename);
        multiPartParams.put("folder", folderName);

        log.debug("file-transfer by chunks started: file[" + aFile.getAbsolutePath() + "]");

        // The chunk size is passed only when positive; otherwise the client's 1 MiB default
        // applies. Max-attempts and retry-interval are copied from the producer config as they
        // are.
        Map<String, Object> clientConfigParams = new HashMap<>();
        if (chunkSizeBytes > 0)
            clientConfigParams.put("eoms.service.resource.spooler.upload-by-parts.chunk-size", chunkSizeBytes);
        clientConfigParams.put("eoms.service.resource.spooler.upload-by-parts.max-attempts",
                producerConfigParams.get("eoms.service.resource.spooler.upload-by-parts.max-attempts"));
        clientConfigParams.put("eoms.service.resource.spooler.upload-by-parts.retry-interval",
                producerConfigParams.get("eoms.service.resource.spooler.upload-by-parts.retry-interval"));

        try {
            // A leftover id means an earlier transfer created an upload and then failed. It is
            // aborted as far as possible, and a failed abort is only logged.
            if (uploadId != null) {
                try {
                    uploadClientService.abortUpload(uploadId);
                } catch (IOException e) {
                    log.warn("can't abort previous upload-id[" + uploadId + "]: " + e.getMessage());
                }
                uploadId = null;
            }
            uploadId = uploadClientService.createUpload(aFile, multiPartParams);
            uploadClientService.uploadFile(aFile, uploadId, clientConfigParams);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // Set only after every part is uploaded and the upload is committed, so a failed transfer
        // can be tried again.
        transferMarked = true;
        log.debug("file-transfer by chunks complete: file[" + aFile.getAbsolutePath() + "], upload-id[" + uploadId + "]");
    }

    @Override
    @NotNull public ResourceLocator commit() {
        checkState();

        if (interruptMarked)
            throw new IllegalStateException("producer already interrupted");

        commitMarked = true;

        // The locator is built from the job ids and the file name; dataFilename is still null if
        // transfer never ran.
        return new SpoolerHTTPResourceLocator(infoJobId, spoolJobId, dataFilename);
    }

    @Override
    public void interrupt() {
        checkState();

        // Interruption does not block rollback, which checks only the rollback and commit flags,
        // so the upload can still be aborted afterwards.
        interruptMarked = true;

        uploadClientService.interruptUpload();
    }

    @Override
    public void rollback() throws IOException {
        checkState();

        // Marked before the DELETE, so the producer counts as rolled back even if abortUpload
        // throws.
        rollbackMarked = true;
        if (uploadId != null) {
            uploadClientService.abortUpload(uploadId);
        } else {
            log.info("rollback: upload-id is not set, no actual rollback invoked");
        }
    }

    private void checkState() {
        if (rollbackMarked)
            throw new IllegalStateException("producer already marked as rollback");
        if (commitMarked)
            throw new IllegalStateException("producer already marked as committed");
    }

}
