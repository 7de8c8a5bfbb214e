/*
 * Downloads one resource into a temporary file in the work directory, moves it into a per-download
 * subdirectory when a file name is wanted, and deletes that copy on release. fetch reads the
 * resource properties from the consumer service once, then makes up to the retry count of
 * attempts. Properties that are a ResourceInputStreamHandler are streamed through the handler.
 * Others take the legacy path, which reuses an existing local file behind a file URL or otherwise
 * copies the URL's content, over HTTP POST if asked. An IOException leads to a pause and another
 * attempt, while any other failure ends the fetch at once.
 */
package com.welreren.oms.invoker.service.resource;

import com.welreren.oms.util.FileUtils;
import com.welreren.oms.util.Streams;
import com.welreren.oms.util.Threads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceFetcherImpl implements ResourceFetcher {
    private static final Log log = LogFactory.getLog("eoms.invoker.resource-fetcher");

    private ResourceConsumerService consumerService;
    private ResourceLocator resource;
    private File workDir;
    private HttpClient httpClient;
    private final int defaultRetries, defaultRetryIntervalMs;

    public ResourceFetcherImpl (
            @NotNull File aWorkDir
        ,   @NotNull ResourceConsumerService aConsumerService
        ,   @NotNull ResourceLocator aResource
        ,   @NotNull HttpClient aHttpClient
        ,   int aRetries, int aRetryIntervalMs)
    {
        defaultRetries = aRetries;
        defaultRetryIntervalMs = aRetryIntervalMs;
        consumerService = aConsumerService;
        workDir         = aWorkDir;
        resource        = aResource;
        httpClient      = aHttpClient;
    }

    /**
     * Reads "url" (a URL), an optional "file-name", "http-post" (a Boolean) and "post-properties"
     * (a HashMap of string pairs). The result is shared when it is an existing local file found
     * from the URL, and a fresh copy otherwise.
     */
    private FetchedResource fetchLegacy (ResourceProperties aProperties) throws Exception {
        String fileNameHint = aProperties.getProperty("file-name");
        URL url = (URL)aProperties.get("url");

        File resultFile = null;
        // Starts true and turns false only after a complete copy, so it marks both a reused local
        // file and an unfinished download whose temp file the finally block removes.
        boolean sharedResource = true;

        // new File(URI) accepts only file URIs, so any other scheme or conversion error lands in
        // the catch and forces a download.
        try {
            resultFile = new File(url.toURI());
        } catch (Throwable e) {
            resultFile = null;
        }

        if (resultFile == null || !resultFile.exists()) {
            InputStream     in = null;
            OutputStream    out = null;
            PostMethod      fileDownloadPost = null;
            File            tempFile = null;
            try {
                // The work directory is created on first use; failing to create it is an
                // IOException and is therefore retried.
                if (!workDir.exists()) {
                    //try to create work-dir - for the first time
                    workDir.mkdirs();
                    if (!workDir.exists()) throw new IOException ("work-dir does not exist and can not be created: " + workDir.getAbsolutePath());
                }

                // A file already carrying the hinted name directly in the work directory counts as
                // a collision and fails the attempt.
                if (fileNameHint != null && new File(workDir, fileNameHint).exists()) {
                    throw new IOException (
                            "can't fetch resource to the resource-result[" + fileNameHint + "]"
                                    + " in the work-dir[" + workDir.getAbsolutePath() + "] -> file already exists"
                    );
                }

                try {
                    // createTempFile gives a unique name starting with "resource" and ending in
                    // ".eoms", e.g. resource123.eoms. A failure here is not an IOException, so it
                    // is not retried.
                    resultFile = File.createTempFile("resource", ".eoms", workDir);
                } catch (Exception e) {
                    throw new RuntimeException("can't create temp-file for the resource-result", e);
                }

                tempFile = resultFile;
                out = new FileOutputStream(resultFile);

                Object shouldUseHTTPPOST = aProperties.get("http-post");
                // POST is used only when "http-post" is Boolean true; otherwise the URL is opened
                // directly, which for an HTTP URL is a plain GET.
                if (shouldUseHTTPPOST != null && ((Boolean)shouldUseHTTPPOST)) {

                    fileDownloadPost = new PostMethod(url.toString());
                    
                    Object propertiesRaw = aProperties.get("post-properties");
                    if (propertiesRaw != null) {
                        HashMap properties = (HashMap)propertiesRaw;
                        for (Object o : properties.entrySet()) {
                            Map.Entry<String, String> entry = (Map.Entry<String, String>)o;
                            fileDownloadPost.addParameter(entry.getKey(), entry.getValue());
                        }
                    }

                    int status = httpClient.executeMethod(fileDownloadPost);
                    // Status 400 and above fails the attempt with an IOException, so client and
                    // server errors are retried like network errors.
                    if(status >= 400) {
                        throw new IOException("download failed from url[" + url.toString() + "], response=(" + status + ") : " + fileDownloadPost.getStatusText());
                    }

                    in = fileDownloadPost.getResponseBodyAsStream();
                } else {
                    in = url.openStream();
                }

                Streams.copyStream(in, out);
                // Reached only after copyStream returns, marking the temp file as the copy to
                // keep.
                sharedResource = false;
            } finally {
                Streams.closeSilently(in);
                Streams.closeSilently(out);
                // Removes a partly written temp file when any step above threw.
                if (sharedResource && tempFile != null) tempFile.delete();
                if (fileDownloadPost != null) {
                    try {
                        fileDownloadPost.releaseConnection();
                    } catch (Throwable e) {
                    }
                }
            }
        }

        //if result-file does not have the proper name -> rename (move) it
        if (!sharedResource && fileNameHint != null && !resultFile.getName().equalsIgnoreCase(fileNameHint)) {
            // The temp name without ".eoms" becomes a subdirectory, and the file moves there under
            // the wanted name, e.g. workDir/resource123.eoms becomes
            // workDir/resource123/report.pdf; release relies on this one-level layout.
            File resultFileSubDir = new File(workDir, resultFile.getName().replaceAll("\\.eoms", ""));

            try {
                resultFileSubDir.mkdirs();
                if (!resultFileSubDir.exists()) {
                    throw new IOException (
                            "can't create sub-work-dir for the fetched-file[" + resultFile.getName() + "]"
                                    + " in the work-dir[" + workDir.getAbsolutePath() + "]"
                    );
                }

                File resultFileWithFixedName = new File(resultFileSubDir, fileNameHint);

                if (!resultFile.renameTo(resultFileWithFixedName)) {
                    throw new IOException (
                            "can't rename fetched-file[" + resultFile.getName() + "]"
                                    + " to the result-file[" + fileNameHint + "]"
                                    + " in the sub-work-dir[" + workDir.getAbsolutePath() + "]"
                                    + " -> move error"
                    );
                }

                resultFile = resultFileWithFixedName;
            } catch (Throwable t) {
                // Both the subdirectory and the temp file are removed before rethrowing, and an
                // IOException from here is still retried by fetch.
                FileUtils.delete(resultFileSubDir);
                resultFile.delete();
                throw t;
            }
        }

        return new FetchedResource(resource, resultFile, sharedResource);
    }

    /**
     * Follows the same temp-file and rename steps as fetchLegacy, but the handler supplies the
     * name and the stream, and the result is never shared.
     */
    private FetchedResource fetchWithInputStreamHandler (ResourceInputStreamHandler aHandler) throws Exception {
        InputStream in           = null;
        OutputStream out         = null;
        
        File resultFile          = null;
        boolean copied           = false;

        String fileName;
        
        try {
            fileName = aHandler.getFileName();

            if (!workDir.exists()) {
                //try to create work-dir - for the first time
                workDir.mkdirs();
                if (!workDir.exists()) throw new IOException ("work-dir does not exist and can not be created: " + workDir.getAbsolutePath());
            }

            if (fileName != null && new File(workDir, fileName).exists()) {
                throw new IOException (
                        "can't fetch resource to the resource-result[" + fileName + "]"
                                + " in the work-dir[" + workDir.getAbsolutePath() + "] -> file already exists"
                );
            }

            try {
                resultFile = File.createTempFile("resource", ".eoms", workDir);
            } catch (Exception e) {
                throw new RuntimeException("can't create temp-file for the resource-result", e);
            }

            in = aHandler.open();

            out = new FileOutputStream(resultFile);
            Streams.copyStream(in, out);
            copied = true;
        } finally {
            Streams.closeSilently(in);
            Streams.closeSilently(out);
            // The temp file is kept only after a full copy, and the handler is closed in every
            // case, even when getFileName or open threw.
            if (!copied && resultFile != null) resultFile.delete();
            aHandler.close();
        }

        //if result-file does not have the proper name -> rename (move) it
        if (fileName != null && !resultFile.getName().equalsIgnoreCase(fileName)) {
            File resultFileSubDir = new File(workDir, resultFile.getName().replaceAll("\\.eoms", ""));

            try {
                resultFileSubDir.mkdirs();
                if (!resultFileSubDir.exists()) {
                    throw new IOException (
                            "can't create sub-work-dir for the fetched-file[" + resultFile.getName() + "]"
                                    + " in the work-dir[" + workDir.getAbsolutePath() + "]"
                    );
                }

                File resultFileWithFixedName = new File(resultFileSubDir, fileName);

                if (!resultFile.renameTo(resultFileWithFixedName)) {
                    throw new IOException (
                        "can't rename fetched-file[" + resultFile.getName() + "]"
                        + " to the result-file[" + fileName + "]"
                        + " in the sub-work-dir[" + workDir.getAbsolutePath() + "]"
                        + " -> move error"
                    );
                }

                resultFile = resultFileWithFixedName;
            } catch (Throwable t) {
                FileUtils.delete(resultFileSubDir);
                resultFile.delete();
                throw t;
            }
        }

        return new FetchedResource(resource, resultFile);
    }

    @Override
    public @NotNull FetchedResource fetch(@Nullable Integer aRetries, @Nullable Integer aRetryIntervalMs) throws IOException {
        // For example, fetch(null, 500) uses the constructor's retry count with a 500 ms pause.
        int retries = aRetries != null ? aRetries : defaultRetries;
        int retryIntervalMs = aRetryIntervalMs != null ? aRetryIntervalMs : defaultRetryIntervalMs;
        ResourceProperties resourceProperties;

        try {
            // Properties are read once, before the loop, and a consumer failure here is not
            // retried.
            resourceProperties = consumerService.getResourceProperties(resource);
        } catch (ResourceConsumerServiceException e) {
            throw new IOException ("can not fetch resource[" + resource + "]", e);
        }

        // Each pass is one full attempt, and a pause follows every IOException, the last one
        // included. With retries of zero or less, no attempt is made and the IOException below is
        // thrown at once.
        for (int retry=0; retry<retries; retry++) {
            try {
                return (resourceProperties instanceof ResourceInputStreamHandler)
                        ? fetchWithInputStreamHandler((ResourceInputStreamHandler)resourceProperties)
                        : fetchLegacy(resourceProperties);
            } catch (IOException e) {
                //just write error to log
                log.info (
                        "fetching resource failed: error[" + e.getMessage() + "]" +
                        ", attempt[" + (retry+1) + "], max attempts[" + retries + "]" +
                        ", sleeping for " + retryIntervalMs + "ms before next attempt"
                    );

                //sleep
                Threads.sleepSilently(retryIntervalMs);
            } catch (Throwable t) {
                // A non-IO failure, such as a bad property cast or a failed temp-file creation,
                // stops retrying and is wrapped in an IOException.
                throw new IOException ("can not fetch resource[" + resource + "]", t);
            }
        }

        throw new IOException("can not fetch resource[" + resource + "], out of " + retries + " attempts");
    }

    @Override
    public void release(FetchedResource aResource) throws IOException {
        if (aResource == null) throw new IllegalArgumentException ("resource can not be NULL");

        // Shared files are never deleted, and a non-shared file that no longer exists is ignored.
        if (!aResource.isShared()) {
            File file = aResource.getFile();
            
            if (file.exists()) {
                // File.equals compares paths as written, and this matches because fetched files
                // were created from this same workDir. A file directly inside it is deleted, and a
                // file one level down takes its whole subdirectory with it.
                if (file.getParentFile().equals(workDir)) {
                    //origin file is immediately in the work-dir -> delete it
                    FileUtils.delete(file);
                } else if (file.getParentFile().getParentFile().equals(workDir)) {
                    //origin file is in a sub-dir of the work-dir -> delete sub-dir 
                    FileUtils.delete(file.getParentFile());
                } else {
                    // Nothing outside the two layouts this fetcher creates is deleted.
                    throw new IOException (
                        "resource-file '" + file.getAbsolutePath() + "' not in my work-dir: " + workDir.getAbsolutePath()
                    );
                }
            }
        }
    }
}
