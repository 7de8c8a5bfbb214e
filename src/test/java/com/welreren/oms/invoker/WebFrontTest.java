package com.welreren.oms.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SecureRequestFilter;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessService;
import com.welreren.oms.invoker.service.rest.ClientIPServlet;
import com.welreren.oms.invoker.service.rest.ProcessDetailsServlet;
import com.welreren.oms.invoker.service.rest.ProcessListServlet;
import com.welreren.oms.invoker.service.rest.ProcessSearchServlet;
import com.welreren.oms.invoker.service.rest.SystemInfoServlet;
import com.welreren.oms.invoker.service.rest.SystemVersionServlet;
import com.welreren.oms.invoker.service.rest.WorkerDetailsServlet;
import com.welreren.oms.invoker.service.rest.WorkerListServlet;
import com.welreren.oms.invoker.service.system.SystemServiceRest;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerRegistryRest;
import com.welreren.oms.invoker.service.worker.WorkerServiceRest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * The web front over HTTP and WebSocket against the web application in embedded Tomcat
 * (WebTestServer), behind the serial check; the JNDI servlet family against a context bound the
 * way Start binds it.
 */
public class WebFrontTest {
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("worker:worker".getBytes());
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static WebTestServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WebTestServer(0, "webFront");
        base = "http://localhost:" + server.getPort() + WebTestServer.CONTEXT_PATH;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static HttpResponse<String> http(String aMethod, String aUrl, String aBody, String... aHeaders) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(aUrl))
                .method(aMethod, aBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(aBody))
                .header("Content-Type", "application/xml");
        if (aHeaders.length > 0)
            request.headers(aHeaders);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String ok(String aMethod, String aPath, String aBody) throws Exception {
        HttpResponse<String> response = http(aMethod, base + aPath, aBody, "Authorization", ADMIN);
        assertEquals(aMethod + " " + aPath + ": " + response.body(), 200, response.statusCode());
        return response.body();
    }

    static String get(String aPath) throws Exception {
        return ok("GET", aPath, null);
    }

    static long schedule(String aName) throws Exception {
        return Long.parseLong(find(ok("POST", "/rest/process", "<process><priority>1</priority><resources><resource>res-"
                + aName + "</resource></resources><properties><property name=\"eoms.process\">" + aName
                + "</property></properties></process>"), "<id>(\\d+)</id>"));
    }

    static String find(String aText, String aRegex) {
        Matcher matcher = Pattern.compile(aRegex).matcher(aText);
        assertTrue(aRegex + " in " + aText, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void processLifecycleOverRest() throws Exception {
        long id = schedule("lifecycle");
        assertTrue(get("/rest/process/" + id).contains("<status>scheduled</status>"));
        assertTrue(get("/rest/process-list?status=scheduled").contains("<id>" + id + "</id>"));
        assertFalse(get("/rest/process-list").contains("<id>")); // no status: an empty list
        assertTrue(get("/rest/process-search?query=" + id).contains("<id>" + id + "</id>"));

        ok("POST", "/rest/process/" + id + "/activate?consumerID=3", "<process><workerId>77</workerId></process>");
        String process = get("/rest/process/" + id);
        assertTrue(process, process.contains("<status>activated</status>") && process.contains("<worker>77</worker>"));

        ok("PUT", "/rest/process/" + id, "<process><protractTime>60000</protractTime><properties>"
                + "<property name=\"step\">two</property></properties></process>");
        assertTrue(get("/rest/process/" + id).contains("<property name=\"step\">two</property>"));

        ok("DELETE", "/rest/process/" + id, "");
        assertTrue(get("/rest/process/" + id).contains("<status>terminated</status>"));
        assertTrue(get("/rest/process-list?status=terminated").contains("<id>" + id + "</id>"));
    }

    /** A worker's calls, through the worker's own REST clients. */
    @Test
    public void workerJobsThroughTheWorkersClients() throws Exception {
        HttpClientBuilderFactory factory = new HttpClientBuilderFactory("", 4, 4, 10000);
        URI uri = URI.create(base + "/rest/");
        WorkerRegistryRest registry = new WorkerRegistryRest(factory, uri, "worker", "worker");
        WorkerServiceRest work = new WorkerServiceRest(factory, uri, "worker", "worker");
        assertTrue(new SystemServiceRest(factory, uri, "worker", "worker").next() > 0);

        WorkerDescriptor worker = new WorkerDescriptor();
        worker.setName("web-worker");
        worker.getProfiles().add("print");
        long workerId = registry.register(worker).getID();
        Properties update = new Properties();
        update.setProperty("cpu.load", "0.25");
        assertEquals("0.25", registry.update(workerId, update).getCPULoad());
        String details = get("/rest/worker/" + workerId);
        assertTrue(details, details.contains("<name>web-worker</name>") && details.contains("<name>print</name>"));
        assertTrue(get("/rest/worker-list").contains("<id>" + workerId + "</id>"));

        long processId = schedule("webjob");
        WorkRequest request = new WorkRequest();
        request.setWorkerID(workerId);
        WorkerCapability capability = new WorkerCapability();
        capability.setCorrelationID(5);
        capability.setAvailable(1);
        capability.setProperties(new Properties());
        capability.getProperties().setProperty("eoms.process", "webjob");
        request.setCapabilities(Collections.singleton(capability));
        WorkResponse response = null;
        for (int i = 0; i < 50 && (response == null || response.getEntries().isEmpty()); i++) {
            Thread.sleep(200); // until the pool activator has fed the pool
            response = work.getWork(request);
        }
        Process process = response.getEntries().iterator().next().getProcess();
        assertEquals(processId, (long) process.getID());
        assertEquals(5, response.getEntries().iterator().next().getCorrelationID());
        assertTrue(get("/rest/worker/" + workerId).contains("<id>" + processId + "</id>"));

        UpdateRequest done = new UpdateRequest();
        done.setUpdates(Collections.singleton(new ProcessUpdate(processId, RuntimeProcessStatus.TERMINATED)));
        assertTrue(work.updateStatus(done).getActions().isEmpty());
        assertTrue(get("/rest/process/" + processId).contains("<status>terminated</status>"));

        assertTrue(ok("PUT", "/rest/worker/" + workerId + "/stop", null).contains("STOPPING"));
        registry.unregister(workerId);
        assertEquals(404, http("GET", base + "/rest/worker/" + workerId, null).statusCode());
    }

    @Test
    public void processingSystemAndMonitor() throws Exception {
        assertTrue(ok("POST", "/rest/processing/hold", null).contains("<status>on-hold</status>"));
        assertTrue(get("/rest/processing").contains("on-hold"));
        assertTrue(get("/rest/info").contains("<onhold>true</onhold>"));
        assertTrue(ok("POST", "/rest/processing/resume", null).contains("<status>processing</status>"));

        assertTrue(get("/rest/version").contains("<info>"));
        assertTrue(get("/rest/system/info").contains("<onhold>false</onhold>"));
        assertTrue(get("/rest/system/version").contains("<vendor>"));
        long id = Long.parseLong(find(ok("POST", "/rest/system/id", null), "<id>(\\d+)</id>"));
        assertTrue(Long.parseLong(find(ok("POST", "/rest/system/id", null), "<id>(\\d+)</id>")) > id);
        // reset is refused unless eoms.invoker.reset-allowed=true
        assertEquals(405, http("POST", base + "/rest/system/reset", "test", "Authorization", ADMIN).statusCode());

        String monitor = get("/rest/monitor");
        for (int i = 0; i < 50 && !monitor.contains("<systemMonitorData"); i++) {
            Thread.sleep(200); // until the monitor's first run
            monitor = get("/rest/monitor");
        }
        assertTrue(monitor, monitor.contains("<systemMonitorData"));
        assertTrue(get("/rest/monitor/history?from=01.01.2000%2000:00:00").contains("<timestamp>"));
    }

    @Test
    public void refusedWithoutOrWithWrongCredentials() throws Exception {
        ok("POST", "/rest/system/id", null); // an admin request first, on the same pooled threads
        assertEquals(401, http("POST", base + "/rest/system/id", null).statusCode());
        String wrong = "Basic " + Base64.getEncoder().encodeToString("worker:wrong".getBytes());
        assertEquals(401, http("POST", base + "/rest/system/id", null, "Authorization", wrong).statusCode());
        assertEquals(401, http("POST", base + "/rest/processing/hold", null).statusCode());
        assertEquals(401, http("POST", base + "/servlet/processing/hold", null).statusCode());
    }

    @Test
    public void tomcatServlets() throws Exception {
        String registered = ok("POST", "/servlet/worker", "<worker><name>servlet-worker</name></worker>");
        long workerId = Long.parseLong(find(registered, "<id>(\\d+)</id>"));
        assertTrue(ok("PUT", "/servlet/worker/" + workerId, "<properties><property name=\"cpu.load\">0.5</property></properties>")
                .contains("0.5"));
        assertTrue(get("/servlet/worker/" + workerId).contains("<name>servlet-worker</name>"));
        assertTrue(get("/servlet/worker-list").contains("<id>" + workerId + "</id>"));
        ok("DELETE", "/servlet/worker/" + workerId, null);
        assertFalse(get("/servlet/worker-list").contains("<id>" + workerId + "</id>"));

        long id = schedule("servlets");
        assertTrue(get("/servlet/process?id=" + id).contains("<id>" + id + "</id>"));
        assertTrue(get("/servlet/process-list?status=scheduled").contains("<id>" + id + "</id>"));
        assertTrue(get("/servlet/process-search?query=" + id).contains("<id>" + id + "</id>"));
        assertTrue(get("/servlet/info").startsWith("<?xml"));
        assertTrue(get("/servlet/version").contains("<version>"));
        assertTrue(ok("POST", "/servlet/processing/hold", null).contains("on-hold"));
        assertTrue(ok("POST", "/servlet/processing/resume", null).contains("<status>processing</status>"));
        assertTrue(get("/servlet/processing").contains("<status>processing</status>"));
    }

    /** A WebSocket client that queues the messages it receives. */
    static class Socket implements WebSocket.Listener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final WebSocket webSocket;
        private final StringBuilder partial = new StringBuilder();

        Socket() throws Exception {
            webSocket = CLIENT.newWebSocketBuilder()
                    .buildAsync(URI.create(base.replace("http:", "ws:") + "/websocket"), this).get(10, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket aWebSocket, CharSequence aData, boolean aLast) {
            partial.append(aData);
            if (aLast) {
                messages.add(partial.toString());
                partial.setLength(0);
            }
            aWebSocket.request(1);
            return null;
        }

        /** Sends the message, returns the next one received that contains aExpected. */
        String send(String aJson, String aExpected) throws Exception {
            if (aJson != null)
                webSocket.sendText(aJson, true).get(10, TimeUnit.SECONDS);
            for (String message; (message = messages.poll(10, TimeUnit.SECONDS)) != null; )
                if (message.replaceAll("\\s", "").contains(aExpected))
                    return message;
            throw new AssertionError("no message with " + aExpected);
        }
    }

    @Test
    public void webSocketSession() throws Exception {
        Socket refused = new Socket();
        refused.send(null, "\"type\":\"handshake\"");
        refused.send("{\"type\":\"echo\",\"message\":\"hi\",\"correlationId\":\"1\"}", "error.access-denied");
        refused.send("{\"type\":\"login\",\"user\":\"worker\",\"password\":\"wrong\"}", "error.access-denied");
        refused.send("{\"type\":\"subscribe\",\"topic\":\"workers\"}", "error.access-denied");

        Socket socket = new Socket();
        assertTrue(socket.send(null, "\"type\":\"handshake\"").contains("serverVersion"));
        String login = socket.send("{\"type\":\"login\",\"user\":\"worker\",\"password\":\"worker\",\"correlationId\":\"2\"}",
                "\"type\":\"login\"");
        String token = find(login, "\"authToken\"\\s*:\\s*\"([^\"]+)\"");
        assertTrue(login.contains("ROLE_ADMIN"));
        assertEquals(200, http("POST", base + "/rest/system/id", null, "OMSSecurityToken", token).statusCode());

        socket.send("{\"type\":\"subscribe\",\"topic\":\"processes\",\"status\":\"scheduled\"}", "\"type\":\"subscribe\"");
        long id = schedule("websocket");
        socket.send(null, "\"id\":" + id);

        assertTrue(socket.send("{\"type\":\"processing-control\",\"action\":\"holdon\"}", "isOnHold").contains("true"));
        assertTrue(socket.send("{\"type\":\"processing-control\",\"action\":\"resume\"}", "isOnHold").contains("false"));
        socket.send("{\"type\":\"terminate-processes\",\"processes\":[\"" + id + "\"]}", "\"terminated\":1");
        assertTrue(get("/rest/process/" + id).contains("<status>terminated</status>"));

        socket.send("{\"type\":\"logout\"}", "\"type\":\"logout\"");
        assertEquals(401, http("POST", base + "/rest/system/id", null, "OMSSecurityToken", token).statusCode());

        // Closing the socket ends its session too.
        Socket closing = new Socket();
        closing.send(null, "\"type\":\"handshake\"");
        String closingToken = find(closing.send("{\"type\":\"login\",\"user\":\"worker\",\"password\":\"worker\"}",
                "\"type\":\"login\""), "\"authToken\"\\s*:\\s*\"([^\"]+)\"");
        closing.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && http("POST", base + "/rest/system/id", null, "OMSSecurityToken", closingToken).statusCode() != 401; i++)
            Thread.sleep(100);
        assertEquals(401, http("POST", base + "/rest/system/id", null, "OMSSecurityToken", closingToken).statusCode());
    }

    /**
     * The servlets that find the server through JNDI (java:oms/invoker), behind SecureRequestFilter,
     * with a context of Start's files bound as Start binds it.
     */
    @Test
    public void jndiServletFamily() throws Exception {
        ClassPathXmlApplicationContext ctx = ServerTestSupport.startOnMemoryDatabase("webJndi");
        Tomcat tomcat = new Tomcat();
        try {
            Start.bind(ctx);
            long id = ctx.getBean(ProcessService.class)
                    .schedule(1, Collections.singletonList("jndi-res"), Collections.singletonMap("eoms.process", "jndi")).getID();
            tomcat.setBaseDir(Files.createTempDirectory("eoms-jndi").toString());
            tomcat.setPort(0);
            tomcat.getConnector();
            Context context = tomcat.addContext("", null);
            Class<?>[] servlets = {ClientIPServlet.class, SystemInfoServlet.class, SystemVersionServlet.class,
                    ProcessListServlet.class, ProcessDetailsServlet.class, ProcessSearchServlet.class,
                    WorkerListServlet.class, WorkerDetailsServlet.class};
            for (Class<?> servlet : servlets) {
                Tomcat.addServlet(context, servlet.getSimpleName(), servlet.getName());
                context.addServletMappingDecoded("/" + servlet.getSimpleName(), servlet.getSimpleName());
            }
            FilterDef filter = new FilterDef();
            filter.setFilterName("secureRequestFilter");
            filter.setFilterClass(SecureRequestFilter.class.getName());
            context.addFilterDef(filter);
            FilterMap filterMap = new FilterMap();
            filterMap.setFilterName("secureRequestFilter");
            filterMap.addURLPattern("/*");
            context.addFilterMap(filterMap);
            tomcat.start();
            String url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
            assertTrue(http("GET", url + "ClientIPServlet", null).body().contains("<ip>"));
            // A session token of the bound context's own login passes the filter.
            String token = ctx.getBean(AuthenticationService.class)
                    .authenticate(new UsernamePasswordAuthenticationToken("worker", "worker")).getToken();
            HttpResponse<String> info = http("GET", url + "SystemInfoServlet", null,
                    SessionTokenAuthentication.HTTP_REQUEST_HEADER_NAME, token);
            assertEquals(info.body(), 200, info.statusCode());
            assertTrue(info.body().contains("<system>"));
            assertTrue(http("GET", url + "SystemVersionServlet", null).body().contains("<vendor>"));
            assertTrue(http("GET", url + "ProcessListServlet?status=scheduled", null).body().contains("<id>" + id + "</id>"));
            assertTrue(http("GET", url + "ProcessDetailsServlet?id=" + id, null).body().contains("<id>" + id + "</id>"));
            assertTrue(http("GET", url + "ProcessSearchServlet?query=" + id, null).body().contains("<id>" + id + "</id>"));
            WorkerDescriptor worker = new WorkerDescriptor();
            worker.setName("jndi-worker");
            long workerId = ctx.getBean(WorkerRegistry.class).register(worker).getID();
            assertTrue(http("GET", url + "WorkerListServlet", null).body().contains("<id>" + workerId + "</id>"));
            assertTrue(http("GET", url + "WorkerDetailsServlet?id=" + workerId, null).body().contains("<name>jndi-worker</name>"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            ctx.close();
        }
    }
}
