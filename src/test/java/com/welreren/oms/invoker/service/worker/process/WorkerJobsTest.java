/*
 * Runs the worker side against a live server. setUp starts a WebTestServer with its own in-memory
 * database and a StubServer for the IP lookup and resource ports. It then sets the worker settings
 * as system properties and starts OMSWorker.main on a daemon thread, so one worker with a single
 * consumer polls the server for the whole class. Tests reach the server's REST API through send,
 * schedule processes as XML through schedule, and poll with waitForStatus until a status appears.
 * The upload test builds its own Spring context for producers and fetchers, and the consumer test
 * starts ProcessConsumer in a child JVM.
 */
package com.welreren.oms.invoker.service.worker.process;

import com.welreren.oms.invoker.WebTestServer;
import com.welreren.oms.invoker.service.resource.FetchedResource;
import com.welreren.oms.invoker.service.resource.ResourceFetcher;
import com.welreren.oms.invoker.service.resource.ResourceFetcherService;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.worker.ProcessConsumer;
import com.welreren.oms.stubs.StubServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The worker node's jobs against the server (the test launcher, behind the serial check) and the
 * stub storage/spooler: OMSWorker runs scheduled processes from worker.rcml, keep-alive aborts,
 * resources go through every producer and come back, ProcessConsumer drains.
 */
public class WorkerJobsTest {
    /**
     * Created once for the class, to match the static server and worker that are set up once.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final HttpClient http = HttpClient.newHttpClient();
    private static WebTestServer server;
    private static StubServer stub;
    private static String rest;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 picks a free port. The database name keeps this class's in-memory database apart
        // from other servers in the same JVM.
        server = new WebTestServer(0, "eoms-worker-jobs");
        stub = new StubServer(0, tmp.newFolder("stub"), "test-secret");
        stub.start();
        rest = "http://localhost:" + server.getPort() + "/eoms/rest/";
        File base = tmp.newFolder("worker");
        String stubPort = String.valueOf(stub.getPort());
        // These settings must be set before OMSWorker.main starts below. Keep-alive is 500 ms and
        // the heartbeat 1000 ms. One consumer thread is what lets the abort test detect an
        // interruption. The stub port serves both the spooler and the eoms resource types.
        String[][] settings = {
                {"eoms.server.url", rest}, {"eoms.worker.ip-url", "http://localhost:" + stubPort + "/ip"},
                {"eoms.worker.consumers-number", "1"}, {"eoms.worker.sleep-time", "200"},
                {"eoms.worker.keep-alive-ms", "500"}, {"eoms.worker.heartbeat-ms", "1000"},
                {"eoms.worker.work-dir", new File(base, "work").getPath()},
                {"eoms.resource.local.base-dir", new File(base, "local").getPath()},
                {"eoms.resource.local.temp-dir", new File(base, "local-temp").getPath()},
                {"eoms.resource.spooler.base-dir", new File(base, "spooler").getPath()},
                {"eoms.resource.spooler.temp-dir", new File(base, "spooler-temp").getPath()},
                {"eoms.resource.spooler.port", stubPort}, {"eoms.resource.eoms.port", stubPort},
                {"eoms.spooler.signature-secret", "test-secret"}, {"eoms.spooler.chunk-size-bytes", "1000"}};
        for (String[] next : settings) {
            System.setProperty(next[0], next[1]);
        }
        // A daemon thread, so the worker does not keep the JVM alive after the tests. tearDown
        // stops only the two servers.
        Thread worker = new Thread(() -> OMSWorker.main(new String[0]));
        worker.setDaemon(true);
        worker.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stub.stop();
        server.stop();
    }

    @Test
    public void workerRunsScheduledProcess() throws Exception {
        // The echo process copies its input into eoms.process.output. runtime-error false and a
        // worker name starting with eoms-worker- show that OMSWorker ran it.
        String process = waitForStatus(schedule("echo", "hello worker"), "terminated", 30);
        assertEquals("hello worker", property(process, "eoms.process.output"));
        assertEquals("false", property(process, "eoms.process.runtime-error"));
        assertTrue(property(process, "eoms.process.worker").startsWith("eoms-worker-"));
        // <max>1</max> in the worker list matches consumers-number 1.
        assertTrue(send("GET", "worker-list", null).contains("<max>1</max>")); // its consumer threads
    }

    @Test
    public void keepAliveAbortInterruptsRunningProcess() throws Exception {
        // A 120000 sleep outlasts the 30-second waits. With a single consumer, the echo scheduled
        // below can terminate in time only if the abort interrupts the sleep.
        long sleeping = schedule("sleep", "120000");
        waitForStatus(sleeping, "activated", 30);
        // Terminated on the server, the process gets ABORT at its next keep-alive. The only
        // consumer takes the next job only once the running one is interrupted.
        send("DELETE", "process/" + sleeping, "");
        waitForStatus(schedule("echo", "after abort"), "terminated", 30);
    }

    @Test
    public void uploadedResourceIsFetchedBackUnchanged() throws Exception {
        byte[] data = new byte[2500];
        new Random(5).nextBytes(data);
        File file = tmp.newFile("input.dat");
        Files.write(file.toPath(), data);
        // A separate client-side context built from the client, factory and per-type resource
        // definitions. It is closed after the loop.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                "com/welreren/oms/invoker/spring/eoms.invoker.client.xml", "com/welreren/oms/invoker/spring/resource.factory.xml",
                "com/welreren/oms/invoker/spring/resource.eoms.xml", "com/welreren/oms/invoker/spring/resource.spooler.xml",
                "com/welreren/oms/invoker/spring/resource.local.xml")) {
            ResourceProducerService producers = context.getBean("resourceProducerService", ResourceProducerService.class);
            ResourceFetcherService fetchers = context.getBean("resourceFetcherService", ResourceFetcherService.class);
            // Each type uploads the same 2500 random bytes (seed 5) and must read back identical
            // bytes. The data-home and spooljob hints contain the type, so the uploads use
            // different values.
            for (String type : new String[] {"local", "spooler", "spooler-http", "spooler-http-by-parts", "eoms"}) {
                Properties hints = new Properties();
                hints.put("oms.resource.producer", type);
                hints.put("oms.resource.spooler.data-home", "job-" + type);
                hints.put("oms.resource.spooler-http.infojob", "10");
                hints.put("oms.resource.spooler-http.spooljob", "20-" + type);
                hints.put("oms.resource.spooler-http.folder", "eoms.1");
                // At most 2 attempts, with a retry interval of 100, for the upload-by-parts
                // producer.
                hints.put("eoms.service.resource.spooler.upload-by-parts.max-attempts", 2);
                hints.put("eoms.service.resource.spooler.upload-by-parts.retry-interval", 100);
                ResourceProducerHints producerHints = new ResourceProducerHints();
                producerHints.setProperties(hints);
                ResourceProducer producer = producers.createProducer(producerHints);
                producer.transfer(file);
                // The locator from commit goes through its string form, so the fetcher is built
                // from the same string form the round-trip test covers.
                ResourceFetcher fetcher = fetchers.createFetcher(ResourceLocator.valueOf(producer.commit().toString()));
                FetchedResource fetched = fetcher.fetch(null, null);
                assertArrayEquals(type, data, Files.readAllBytes(fetched.getFile().toPath()));
                fetcher.release(fetched);
            }
        }
    }

    @Test
    public void processConsumerDrainsScheduledProcesses() throws Exception {
        // Two processes with a name no worker knows. The test only waits for both to reach
        // terminated.
        long first = schedule("no-such-process", "1");
        long second = schedule("no-such-process", "2");
        // Starts ProcessConsumer in its own JVM with this test's classpath, the server URL and the
        // argument 200. Its output goes to this console, and destroy in finally ends it.
        java.lang.Process consumer = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "-Deoms.server.url=" + rest, ProcessConsumer.class.getName(), "200").inheritIO().start();
        try {
            waitForStatus(first, "terminated", 30);
            waitForStatus(second, "terminated", 30);
            // Each poll refreshes its registration, so the server's worker collector keeps it.
            String updated = consumerUpdated();
            for (int i = 0; i < 25 && consumerUpdated().equals(updated); i++) {
                Thread.sleep(200);
            }
            assertNotEquals(updated, consumerUpdated());
        } finally {
            consumer.destroy();
        }
    }

    private static String consumerUpdated() throws Exception {
        // (?s) lets .*? cross lines. The lazy match takes the first updated element after the
        // process-consumer name, and a failed find fails the test.
        Matcher m = Pattern.compile("(?s)<name>process-consumer</name>.*?<updated>([^<]*)</updated>")
                .matcher(send("GET", "worker-list", null));
        assertTrue(m.find());
        return m.group(1);
    }

    private static long schedule(String aProcess, String aInput) throws Exception {
        // aProcess and aInput go into the XML as they are, unescaped, so they must not contain
        // markup characters.
        String answer = send("POST", "process", "<process><priority>0</priority><properties>"
                + "<property name=\"eoms.process\">" + aProcess + "</property>"
                + "<property name=\"eoms.process.input\">" + aInput + "</property></properties></process>");
        // The greedy (?s).* takes the digits of the last <id> element. If the answer holds none,
        // the whole body reaches parseLong, which throws NumberFormatException.
        return Long.parseLong(answer.replaceAll("(?s).*<id>(\\d+)</id>.*", "$1"));
    }

    private static String waitForStatus(long aID, String aStatus, int aSeconds) throws Exception {
        String process = "";
        // Polls every 200 ms, at most aSeconds * 5 times (30 s gives 150 polls), and stops once
        // the status element appears. The first request is made only after the first sleep.
        for (int i = 0; i < aSeconds * 5 && !process.contains("<status>" + aStatus + "</status>"); i++) {
            Thread.sleep(200);
            process = send("GET", "process/" + aID, null);
        }
        // A status that never appears fails the test, with the last answer as the message.
        assertTrue(process, process.contains("<status>" + aStatus + "</status>"));
        return process;
    }

    private static String property(String aProcess, String aName) {
        // Pattern.quote keeps the dots in names such as eoms.process.output literal. Returns null
        // when the property is absent.
        Matcher m = Pattern.compile("<property name=\"" + Pattern.quote(aName) + "\">([^<]*)</property>").matcher(aProcess);
        return m.find() ? m.group(1) : null;
    }

    private static String send(String aMethod, String aPath, String aBody) throws Exception {
        // Every request logs in as worker:worker with HTTP Basic and is sent as XML. A null body
        // sends no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(rest + aPath))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("worker:worker".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/xml")
                .method(aMethod, aBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(aBody))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above fails the test, with the response body as the message.
        assertTrue(response.body(), response.statusCode() < 400);
        return response.body();
    }
}
