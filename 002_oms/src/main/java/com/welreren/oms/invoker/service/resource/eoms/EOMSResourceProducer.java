/*
 * Uploads one file to another eoms server's storage over HTTP and wraps it in a one-shot
 * transaction. The expected order is transfer once, then either commit, which returns a locator
 * for the item ID the server sent back, or rollback, which deletes that item if the upload
 * finished. interrupt may come from another thread and aborts an upload in progress; the volatile
 * flag and request field let it see the current request. Repeated or out-of-order calls throw
 * IllegalStateException.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.google.gson.Gson;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSResourceProducer implements ResourceProducer {
    private final Log  log       = LogFactory.getLog("eoms.invoker.eoms-resource-producer");
    private static final String MIME_TYPE  = "application/octet-stream";

    /**
     * rollbackMarked and commitMarked are terminal. transferMarked is set only after the server
     * returned an ID. interrupted blocks a later commit or transfer, but not rollback.
     */
    private boolean rollbackMarked;
    private boolean commitMarked;
    private boolean transferMarked;
    private volatile boolean interrupted;

    private String systemID;
    private HttpClient httpClient;
    private volatile PostMethod fileTransfer;

    private String itemID;
    private String protocol = "http";
    private String host;
    private int port;

    @Override
    public ResourceLocator commit() throws IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }

        if (interrupted) {
            throw new IllegalStateException("producer already interrupted");
        }

        // Commit is refused before a successful transfer, so a returned locator always carries a
        // non-null item ID.
        if (!transferMarked) {
            throw new IllegalStateException("data not transfered");
        }

        commitMarked = true;

        // The locator pairs the item ID with this producer's system ID, so a consumer can address
        // the same storage later.
        return new EOMSResourceLocator(itemID).storage(systemID);
    }

    @Override
    public void interrupt() throws IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (commitMarked) {
            throw new IllegalStateException("producer already marked as committed");
        }

        // interrupt sets no terminal flag, so rollback can still follow and delete an item that
        // was already uploaded.
        interrupted = true;

        if (fileTransfer != null) {
            fileTransfer.abort();
        }
    }

    @Override
    public void rollback() throws IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }

        // The flag is set before the DELETE, so a failed delete still counts as rolled back and
        // cannot be retried.
        rollbackMarked = true;

        DeleteMethod fileRollback = null;

        try {
            // Without a finished upload nothing exists on the server, and rollback only records
            // the state.
            if (transferMarked) {
                // file-transfer done, rollback over delete method
                fileRollback = new DeleteMethod(getURL() + "/" + itemID);

                // call
                int status = httpClient.executeMethod(fileRollback);
                if (status >= 400) {
                    throw new IOException("rollback failed for item-id[" + itemID +"], response=(" + status + ") : "
                            + fileRollback.getStatusText());
                }

                log.debug("rolled back item-id[" + itemID + "]");
            }

        } catch (IOException e) {
            // IO failures of the DELETE, including a status of 400 or above, are only logged;
            // rollback never passes them to the caller.
            log.warn(e.getMessage(), e);

            /* do nothing */

        } finally {
            silentlyRelease(fileRollback);

        }
    }

    @Override
    public void transfer(File aFile) throws IOException, IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }

        if (interrupted) {
            throw new IllegalStateException("producer already interrupted");
        }

        if (transferMarked) {
            throw new IllegalStateException("producer already marked as transfer-complete");
        }

        try {
            fileTransfer = new PostMethod(getURL());
            // This second check covers an interrupt that ran after the first check but before
            // fileTransfer was assigned, when there was no request to abort.
            if (interrupted) {
                throw new IllegalStateException("producer already interrupted");
            }


            // The file is sent as a single multipart part named "data" with the octet-stream type.
            FilePart filePart = new FilePart("data", aFile, MIME_TYPE, null);
            Part[] parts = { filePart };
            fileTransfer.setRequestEntity(new MultipartRequestEntity(parts, fileTransfer.getParams()));

            log.debug("file-transfer started: file[" + aFile.getAbsolutePath() + "]");

            // push data to eoms storage
            int status = httpClient.executeMethod(fileTransfer);

            // Only statuses 400 and above fail, so 3xx responses reach the JSON parsing below.
            if (status >= 400) {
                throw new IllegalStateException("Transfer failed for file[" + aFile.getAbsolutePath()
                        + "], response=(" + status + ") : " + fileTransfer.getStatusText());
            }

            @SuppressWarnings("unchecked")
            final HashMap<String, Object> data = new Gson().fromJson(fileTransfer.getResponseBodyAsString(),
                    HashMap.class);

            // An empty body parses to null. An "id" that is not a string throws ClassCastException
            // at the cast below, leaving transferMarked false.
            if (data == null || data.get("id") == null) {
                throw new IOException("no item-id in response for file[" + aFile.getAbsolutePath() + "]");
            }
            this.itemID = (String) data.get("id");
            this.transferMarked = true;

            log.debug("file-transfer complete: file[" + aFile.getAbsolutePath() + "], item-id[" + itemID + "]");

        } finally {
            // The connection is released on every outcome, including an aborted or failed upload.
            silentlyRelease(fileTransfer);
        }
    }

    public void setSystemID(String aSystemID) {
        this.systemID = aSystemID;
    }

    public void setHttpClient(HttpClient aHttpClient) {
        this.httpClient = aHttpClient;
    }

    public void setProtocol(String aProtocol) {
        this.protocol = aProtocol;
    }

    public void setHost(String aHost) {
        this.host = aHost;
    }

    public void setPort(int aPort) {
        this.port = aPort;
    }

    /**
     * Base storage URL shared by transfer; rollback appends "/" and the item ID to it.
     */
    private String getURL() {
        return protocol + "://" + host + ":" + port + "/rest/v1/storage";
    }

    private void silentlyRelease(HttpMethodBase aMethod) {
        if (aMethod != null) {
            try {
                aMethod.releaseConnection();
            } catch (Throwable t) { /* do nothing */ }
        }
    }
}
