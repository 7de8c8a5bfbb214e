/*
 * Adapts the parts upload client to the ResourceProducer lifecycle. transfer uploads and commits
 * one file on the server, and commit only returns a locator built from the job ids and file name.
 * interrupt cancels in-flight part requests, and rollback deletes the server upload. Flags set the
 * order: after commit or rollback every method throws, transfer fails once a transfer succeeded or
 * after interrupt, and commit fails after interrupt.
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
    /**
     * The same log is handed to the client service, so both write to one category.
     */
    private static final Log log = LogFactory.getLog("eoms.invoker.http-by-parts-resource-producer");

    private boolean rollbackMarked = false;
    private boolean commitMarked = false;
    private boolean transferMarked = false;
    /**
     * Volatile because interrupt may run on another thread while transfer blocks.
     */
    private volatile boolean interruptMarked = false;
    private String dataFilename;
    private String uploadId;

    /**
     * Supplies the max-attempts and retry-interval values passed on to the client.
     */
    private final Map<String, Object> producerConfigParams;
    final private @NotNull SpoolerHTTPPartsClientService uploadClientService;
    final private @NotNull String infoJobId;
    final private @NotNull String spoolJobId;
    final private @NotNull String folderName;
    /**
     * A value of 0 or less leaves the chunk size unset, so the client uses its 1 MiB default.
     */
    final private int chunkSizeBytes;

    public SpoolerHTTPPartsResourceProducer(
        @NotNull HttpClientBuilder aHttpClientBuilder,
        @NotNull SecureSignatureService aSignatureService,
        @NotNull URI aBaseUri,
        @NotNull Map<String, Object> aConfigParams,
        @NotNull String aInfoJobId,
        @NotNull String aSpoolJobId,
        @NotNull String aFolderName,
        int aChunkSizeBytes
    ) {
        // One client per producer, so interrupt cancels only this producer's part requests.
        uploadClientService = new SpoolerHTTPPartsClientService(
            aHttpClientBuilder, aSignatureService, aBaseUri, log
        );

        producerConfigParams = aConfigParams;
        infoJobId = aInfoJobId;
        spoolJobId = aSpoolJobId;
        folderName = aFolderName;
        chunkSizeBytes = aChunkSizeBytes;
    }


    @Override
    public void transfer(@NotNull File aFile) throws IOException {
        checkState();
        if (interruptMarked) {
            throw new IllegalStateException("producer already interrupted");
        } else if (transferMarked) {
            throw new IllegalStateException("producer already marked as transfer-complete");
        }

        dataFilename = aFile.getName();
        // These four entries are signed, sent in the upload-creation request and not used again.
        var multiPartParams = new HashMap<String, String>();
        multiPartParams.put("info-job-id", infoJobId);
        multiPartParams.put("job-id", spoolJobId);
        multiPartParams.put("file", dataFilename);
        multiPartParams.put("folder", folderName);

        log.debug("file-transfer by chunks started: file[" + aFile.getAbsolutePath() + "]");

        Map<String, Object> clientConfigParams = new HashMap<>();
        if (chunkSizeBytes > 0) {
            clientConfigParams.put("eoms.service.resource.spooler.upload-by-parts.chunk-size", chunkSizeBytes);
        }
        // Both retry settings are copied as they are from the producer config under the client's
        // own keys.
        clientConfigParams.put(
            "eoms.service.resource.spooler.upload-by-parts.max-attempts",
            producerConfigParams.get("eoms.service.resource.spooler.upload-by-parts.max-attempts")
        );
        clientConfigParams.put(
            "eoms.service.resource.spooler.upload-by-parts.retry-interval",
            producerConfigParams.get("eoms.service.resource.spooler.upload-by-parts.retry-interval")
        );

        // IOExceptions pass through unchanged; any other failure, a cancelled part included, is
        // wrapped in IllegalStateException.
        try {
            uploadId = uploadClientService.uploadFile(aFile, multiPartParams, clientConfigParams);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // Set only after a successful upload, so a failed transfer leaves the producer able to
        // call transfer again.
        transferMarked = true;
        log.debug("file-transfer by chunks complete: file[" + aFile.getAbsolutePath() + "], upload-id[" + uploadId + "]");
    }

    @Override
    public @NotNull ResourceLocator commit() {
        checkState();
        if (interruptMarked) {
            throw new IllegalStateException("producer already interrupted");
        }

        // No server call here: the upload was already committed inside transfer, and this only
        // locks the producer and returns a locator.
        commitMarked = true;
        return new SpoolerHTTPResourceLocator(infoJobId, spoolJobId, dataFilename);
    }

    @Override
    public void interrupt() {
        checkState();
        // The flag blocks later transfer and commit; the cancel reaches only part requests already
        // registered.
        interruptMarked = true;
        uploadClientService.interruptUpload();
    }

    @Override
    public void rollback() throws IOException {
        checkState();
        // Set before the DELETE, so a failed abort still leaves the producer marked as rolled
        // back.
        rollbackMarked = true;

        // Deletes the upload whose id the last successful transfer stored.
        uploadClientService.abortUpload(uploadId);
    }


    /**
     * Commit and rollback are terminal: after either, every public method throws.
     */
    private void checkState() {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        } else if (commitMarked) {
            throw new IllegalStateException("producer already marked as committed");
        }
    }
}
