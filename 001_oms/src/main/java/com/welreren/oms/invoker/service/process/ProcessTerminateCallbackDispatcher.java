/*
 * Listens for process events and, on termination only, posts the process as UTF-8 XML to the URL
 * stored in its eoms.process.terminate-callback property. The POST runs on a bounded thread pool,
 * with a fresh HTTP client built and closed per request, and the outcome is only logged. start
 * must run before events arrive, since it registers the XStream converter and alias used for the
 * body and sets the pool to caller-runs when saturated; stop shuts the pool down.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.rest.ProcessConverter;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.NotNull;

public class ProcessTerminateCallbackDispatcher implements ProcessListener {
    private static final Log log = LogFactory.getLog("eoms.invoker.process-terminate-callback-dispatcher");

    private final XStream xStream;
    private final ThreadPoolExecutor executor;
    private final HttpClientBuilder httpClientBuilder;

    public ProcessTerminateCallbackDispatcher(int aMinThreads, int aMaxThreads, int aQueueCapacity, long aKeepAliveMs, @NotNull HttpClientBuilderFactory aHttpClientBuilderFactory) {
        // ThreadPoolExecutor adds threads beyond aMinThreads only once the queue of aQueueCapacity
        // tasks is full, up to aMaxThreads; idle extra threads end after aKeepAliveMs.
        this.executor = new ThreadPoolExecutor(aMinThreads, aMaxThreads, aKeepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(aQueueCapacity));
        this.httpClientBuilder = aHttpClientBuilderFactory.getHttpClientBuilder(aQueueCapacity, aKeepAliveMs);
        this.xStream = XStreamFactory.createSerializer();
    }

    public void start() throws Exception {
        xStream.registerConverter(new ProcessConverter());
        xStream.alias("process", Process.class);

        // When every thread is busy and the queue is full, the notifying thread runs the callback
        // itself, slowing event delivery rather than dropping it; after stop, this policy discards
        // new callbacks.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

        log.info("started");
    }

    public void stop() {
        // Lets queued and running callbacks finish but accepts no new ones.
        executor.shutdown();
        log.info("stopped");
    }

    @Override
    public void processScheduled(Process aProcess) {
        //no-op
    }

    @Override
    public void processActivated(Process aProcess) {
        //no-op
    }

    @Override
    public void processUpdated(Process aProcess) {
        //no-op
    }

    @Override
    public void processTerminated(@NotNull Process aProcess) {
        // Cast to String, so the property must hold a String; when it is absent no request is
        // made.
        String terminateUrl = (String) aProcess.getProperties().get("eoms.process.terminate-callback");
        if (terminateUrl != null) {
            executor.execute(() -> {
                HttpPost method = new HttpPost(terminateUrl);
                try (CloseableHttpClient client = httpClientBuilder.build()) {
                    method.setEntity(new StringEntity(xStream.toXML(aProcess), ContentType.APPLICATION_XML.withCharset(StandardCharsets.UTF_8), false));

                    try (CloseableHttpResponse response = client.execute(method)) {
                        int resultCode = response.getCode();
                        log.trace("request" + " result code[" + resultCode + "]");

                        // Status 400 and above is logged as an error with the reason phrase; there
                        // is no retry, and lower codes are only traced.
                        if (resultCode >= 400) {
                            log.error("error while performing terminate-callback for process[" + aProcess.getID() + "] to url [" + terminateUrl + "], server message: " + response.getReasonPhrase());
                        }
                    }
                } catch (IOException e) {
                    // Only IOException is caught here; other runtime failures escape the task into
                    // the pool thread.
                    log.error("unable to perform terminate-callback for process[" + aProcess.getID() + "] to url [" + terminateUrl + "], reason:" + e.getMessage());
                }
            });
        }
    }
}
