/*
 * Integration tests that start the server on an in-memory database once for the class. They drive
 * its process, lock, worker, monitoring, search, callback and subscription beans directly. All
 * tests share one Spring context and its data, so assertions about counts rely on process names
 * not reused elsewhere. Timed jobs such as the pool activator, the collectors and the info and
 * monitor services are fetched as Runnable beans and run by hand. Their effects are therefore
 * checked at once rather than after a timer fires.
 */
package com.welreren.oms.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemInfoServiceImpl;
import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.welreren.oms.invoker.service.lock.LockService;
import com.welreren.oms.invoker.service.lock.LockToken;
import com.welreren.oms.invoker.service.lock.MaxLocksNumberReachedException;
import com.welreren.oms.invoker.service.process.ActiveProcessDAO;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessSearchQuery;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessService;
import com.welreren.oms.invoker.service.process.ProcessServiceException;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.reactive.SubscriptionManager;
import com.welreren.oms.invoker.service.reactive.SubscriptionManagerFactory;
import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;
import com.welreren.oms.invoker.service.system.SystemMonitorData;
import com.welreren.oms.invoker.service.system.SystemMonitorService;
import com.welreren.oms.invoker.service.system.SystemMonitorServiceImpl;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkResponseEntry;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerService;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The server's jobs through its beans as oms.local.xml joins them, behind the serial check.
 */
public class ServerCoreJobsTest {
    /**
     * Created in startServer and closed in stopServer; every test reads beans from it.
     */
    private static ClassPathXmlApplicationContext ctx;
    private static ProcessService processService;
    private static WorkerService workerService;

    @BeforeClass
    public static void startServer() {
        ctx = ServerTestSupport.startOnMemoryDatabase("coreJobs");
        processService = ctx.getBean(ProcessService.class);
        workerService = ctx.getBean(WorkerService.class);
    }

    @AfterClass
    public static void stopServer() {
        ctx.close();
    }

    /**
     * Returns a mutable HashMap, so callers can add further entries, as the callback test does.
     */
    static Map<String, Object> props(String aKey, Object aValue) {
        Map<String, Object> map = new HashMap<>();
        map.put(aKey, aValue);
        return map;
    }

    /**
     * Schedules a process holding one resource and names it through eoms.process; worker polls and
     * monitor groups both key on that name.
     */
    static Process schedule(ProcessService aService, String aResource, String aName) throws Exception {
        return aService.schedule(1, Collections.singletonList(aResource), props("eoms.process", aName));
    }

    private static long registerWorker(String aName) throws Exception {
        WorkerDescriptor worker = new WorkerDescriptor();
        worker.setName(aName);
        return ctx.getBean(WorkerRegistry.class).register(worker).getID();
    }

    /**
     * Runs the pool activator by hand before asking for work, so a freshly scheduled process can
     * be handed out without waiting for its timer.
     */
    private static WorkResponse poll(long aWorkerID, String aProcessName) throws Exception {
        ctx.getBean("poolActivator", Runnable.class).run();
        WorkerCapability capability = new WorkerCapability();
        Properties properties = new Properties();
        properties.setProperty("eoms.process", aProcessName);
        capability.setProperties(properties);
        // The worker tests expect this correlation ID to come back on each response entry.
        capability.setCorrelationID(3);
        WorkRequest request = new WorkRequest();
        request.setWorkerID(aWorkerID);
        request.setCapabilities(Collections.singleton(capability));
        return workerService.getWork(request);
    }

    @Test
    public void processLivesFromScheduleToTerminate() throws Exception {
        Process process = schedule(processService, "res-life", "life");
        assertEquals(ProcessStatus.SCHEDULED, processService.get(process.getID()).getStatus());

        // Activation locks the resource and stores the lock's ID on it; LockService must then find
        // that lock.
        processService.activate(process, 7L);
        Process active = processService.get(process.getID());
        assertEquals(ProcessStatus.ACTIVE, active.getStatus());
        Long lockID = active.getResources().get(0).getLockID();
        assertNotNull(ctx.getBean(LockService.class).get(lockID));

        // The update must push the expiry past the activation's. It also stores the message both
        // as the current value and as the only entry in eoms.process.messages.
        processService.update(process.getID(), 120000, props("eoms.process.message", "half done"));
        Process updated = processService.get(process.getID());
        assertTrue(updated.getExpires().after(active.getExpires()));
        assertEquals("half done", updated.getProperties().get("eoms.process.message"));
        assertEquals(1, ((List<?>) updated.getProperties().get("eoms.process.messages")).size());

        // Termination keeps the output properties and releases the lock, clearing the resource's
        // lock ID and removing the lock itself.
        processService.terminate(process.getID(), props("eoms.process.output", "ok"));
        Process terminated = processService.get(process.getID());
        assertEquals(ProcessStatus.TERMINATED, terminated.getStatus());
        assertEquals("ok", terminated.getProperties().get("eoms.process.output"));
        assertNull(terminated.getResources().get(0).getLockID());
        assertNull(ctx.getBean(LockService.class).get(lockID));

        // eoms.invoker.reset-allowed is false
        try {
            processService.reset("test");
            fail("reset allowed");
        } catch (ProcessServiceException e) {
            // Reaching the catch is not enough on its own; the process must also still be
            // TERMINATED after the refused reset.
            assertEquals(ProcessStatus.TERMINATED, processService.get(process.getID()).getStatus());
        }
    }

    @Test
    public void lockIsExclusiveUntilReleasedOrExpired() throws Exception {
        LockService locks = ctx.getBean(LockService.class);
        LockToken token = locks.acqure("res-lock", 60000, 1);
        try {
            // A second acquire of a held resource must fail at once with
            // MaxLocksNumberReachedException rather than block.
            locks.acqure("res-lock", 60000, 1);
            fail("held resource locked twice");
        } catch (MaxLocksNumberReachedException e) {
            // expected
        }
        locks.release(token.getID());

        // A 1 ms lock plus a 20 ms sleep guarantees expiry before the collector is run by hand.
        LockToken shortLock = locks.acqure("res-lock", 1, 1);
        Thread.sleep(20);
        ctx.getBean("expiredLockCollector", Runnable.class).run();
        assertNull(locks.get(shortLock.getID()));
        // Acquiring again proves the collector freed the resource; the new lock is released at
        // once so res-lock is left free.
        locks.release(locks.acqure("res-lock", 60000, 1).getID());
    }

    @Test
    public void workerGetsScheduledProcessAndReportsItTerminated() throws Exception {
        long workerID = registerWorker("worker-a");
        Process process = schedule(processService, "res-w", "print");

        // The poll both hands out the process and activates it, recording the polling worker's
        // name in eoms.process.worker.
        WorkResponse response = poll(workerID, "print");
        assertEquals(1, response.getEntries().size());
        WorkResponseEntry entry = response.getEntries().iterator().next();
        assertEquals(process.getID(), entry.getProcess().getID());
        assertEquals(3, entry.getCorrelationID());
        Process active = processService.get(process.getID());
        assertEquals(ProcessStatus.ACTIVE, active.getStatus());
        assertEquals("worker-a", active.getProperties().get("eoms.process.worker"));

        // The worker reports termination through an update request instead of calling
        // ProcessService, and output properties travel with it.
        ProcessUpdate update = new ProcessUpdate(process.getID(), RuntimeProcessStatus.TERMINATED);
        update.setProperties(props("eoms.process.output", "printed"));
        UpdateRequest request = new UpdateRequest();
        request.setUpdates(Collections.singleton(update));
        assertEquals(RuntimeProcessAction.CONTINUE, workerService.updateStatus(request).getDefaultAction());
        Process terminated = processService.get(process.getID());
        assertEquals(ProcessStatus.TERMINATED, terminated.getStatus());
        assertEquals("printed", terminated.getProperties().get("eoms.process.output"));
    }

    @Test
    public void heldProcessingHandsOutNoWorkUntilResumed() throws Exception {
        SystemService systemService = ctx.getBean(SystemService.class);
        long workerID = registerWorker("worker-h");
        schedule(processService, "res-h", "held");

        // While on hold a poll returns no entries and a sleep of 10000 even though a matching
        // process is scheduled.
        workerService.holdProcessing(false);
        assertTrue(systemService.isProcessingOnHold());
        WorkResponse response = poll(workerID, "held");
        assertTrue(response.getEntries().isEmpty());
        assertEquals(10000, response.getSleep());

        workerService.resumeProcessing();
        assertFalse(systemService.isProcessingOnHold());
        // After resuming, the same still-scheduled process is handed out on the next poll.
        assertEquals(1, poll(workerID, "held").getEntries().size());
    }

    @Test
    public void systemInfoAndMonitorCountTheProcesses() throws Exception {
        schedule(processService, "res-m", "monitored");

        // The info service computes its data only when run, so it runs here before getMonitorData
        // is read.
        ctx.getBean("systemInfoService", SystemInfoServiceImpl.class).run();
        SystemInfoMonitorData info = ctx.getBean(SystemInfoService.class).getMonitorData();
        // Only this test schedules processes named monitored, so the per-name count is exactly 1.
        // The per-status total includes other tests' processes, hence the >= check.
        assertEquals(Long.valueOf(1), info.processesScheduled.get("monitored"));
        assertTrue(info.processes.get(ProcessStatus.SCHEDULED) >= 1);

        // Run after scheduling so the monitor's process groups include monitored.
        ctx.getBean("systemMonitorService", SystemMonitorServiceImpl.class).run();
        SystemMonitorData monitor = ctx.getBean(SystemMonitorService.class).getMonitorData();
        assertEquals("1.0.0", monitor.eomsVersion);
        assertEquals(1, monitor.processesData.processGroups.get("monitored").scheduled);
        assertEquals(1.0, monitor.processesData.processGroups.get("monitored").scheduledAvgMin, 0.0);
        assertEquals(AverageMonitorDataBuilder.Range.MIN, monitor.avgRange);
        assertNotNull(monitor.processPoolData.avgRange);
    }

    @Test
    public void processSearchFindsByIDStatusAndQuery() throws Exception {
        ProcessSearchService search = ctx.getBean(ProcessSearchService.class);
        Process process = schedule(processService, "res-s", "searched");

        assertEquals(ProcessStatus.SCHEDULED, search.getByID(process.getID()).getStatus());
        assertTrue(ids(search.getByStatus(ProcessStatus.SCHEDULED)).contains(process.getID()));
        ProcessSearchQuery query = new ProcessSearchQuery();
        query.setID(process.getID());
        assertTrue(ids(search.getByQuery(query)).contains(process.getID()));
        // An ID of -1 matches no process, and getByID returns null instead of throwing.
        assertNull(search.getByID(-1));
    }

    /** Every terminated process is POSTed to its terminate-callback, as plain XML. */
    @Test
    public void terminatedProcessesArePostedToTheirCallback() throws Exception {
        // Thread-safe list, because the HTTP server's handler thread adds entries while the test
        // thread reads the size.
        List<String> encodings = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; getAddress later yields the real one for the
        // callback URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cb", exchange -> {
            // Drains the body before replying and records only Content-Encoding, as the text
            // "null" when the header is absent.
            exchange.getRequestBody().readAllBytes();
            encodings.add(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding")));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Two rounds check that a second termination is posted too, not only the first.
            for (int i = 1; i <= 2; i++) {
                Map<String, Object> properties = props("eoms.process", "called-back");
                properties.put("eoms.process.terminate-callback", "http://127.0.0.1:" + server.getAddress().getPort() + "/cb");
                // The process is scheduled without resources and terminated straight away; null
                // adds no output properties.
                processService.terminate(processService.schedule(1, null, properties).getID(), null);
                // Delivery is asynchronous, so the loop waits up to 50 × 100 ms = 5 s for the i-th
                // callback to arrive.
                for (int t = 0; t < 50 && encodings.size() < i; t++)
                    Thread.sleep(100);
                assertEquals(i, encodings.size());
                assertEquals("null", encodings.get(i - 1)); // no Content-Encoding header
            }
        } finally {
            server.stop(0);
        }
    }

    /** One run of the timeout collector kills every expired active process, not only some pages. */
    @Test
    public void oneCollectorRunKillsEveryExpiredProcess() throws Exception {
        ActiveProcessDAO activeDAO = ctx.getBean(ActiveProcessDAO.class);
        List<Long> ids = new ArrayList<>();
        // 120 expired processes; a single collector run must reach them all.
        for (int i = 0; i < 120; i++) {
            Process process = schedule(processService, "res-expired-" + i, "expired");
            processService.activate(process, 7L);
            Process active = activeDAO.selectByID(process.getID());
            // Expiry is moved one second into the past directly through the DAO, since the service
            // only extends it.
            active.setExpires(new Date(System.currentTimeMillis() - 1000));
            activeDAO.update(active);
            ids.add(process.getID());
        }
        // Run once by hand; every process is then checked individually.
        ctx.getBean("expiredTimeoutProcessCollector", Runnable.class).run();
        for (long id : ids)
            assertEquals(ProcessStatus.TERMINATED, processService.get(id).getStatus());
    }

    /** A WebSocket list of scheduled processes drops a process once it is activated. */
    @Test
    public void scheduledListDropsAnActivatedProcess() throws Exception {
        BlockingQueue<RemoteMessage> messages = new LinkedBlockingQueue<>();
        // Messages pushed to this subscriber are put into the queue, where nextScheduledList reads
        // them.
        SubscriptionManager subscriptions = ctx.getBean(SubscriptionManagerFactory.class).getSubscriptionManager(messages::add);
        try {
            // The active-list subscription also produces messages; nextScheduledList skips them by
            // their subscriptionId.
            subscriptions.subscribe("act", "processes", props("status", "active"));
            subscriptions.subscribe("sch", "processes", props("status", "scheduled"));
            Process process = schedule(processService, "res-listed", "listed");
            assertNotNull(nextScheduledList(messages, process, true));
            processService.activate(process, 7L);
            // After activation some later scheduled list must no longer contain the process.
            assertNotNull(nextScheduledList(messages, process, false));
        } finally {
            subscriptions.unsubscribeAll();
        }
    }

    /** A search list that starts full still shows a process scheduled after it. */
    @Test
    public void searchListAtItsLimitShowsANewProcess() throws Exception {
        // One searched process exists beforehand, so a list limited to 1 starts full.
        schedule(processService, "res-searched", "searched");
        BlockingQueue<RemoteMessage> messages = new LinkedBlockingQueue<>();
        SubscriptionManager subscriptions = ctx.getBean(SubscriptionManagerFactory.class).getSubscriptionManager(messages::add);
        try {
            subscriptions.subscribe("sch", "processesSearch", props("limit", 1));
            // The process scheduled after subscribing must still appear in a later list despite
            // the limit.
            assertNotNull(nextScheduledList(messages, schedule(processService, "res-searched", "searched"), true));
        } finally {
            subscriptions.unsubscribeAll();
        }
    }

    /** The next "scheduled" list that does or does not show the process, or null after 4 s. */
    private static RemoteMessage nextScheduledList(BlockingQueue<RemoteMessage> aMessages, Process aProcess, boolean aListed)
            throws InterruptedException {
        // An absolute deadline keeps the total wait at 4 s across polls. Once it passes, poll gets
        // a non-positive wait, returns null at once on an empty queue, and the loop ends.
        long end = System.currentTimeMillis() + 4000;
        RemoteMessage message;
        while ((message = aMessages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Messages from other subscriptions, or whose process list does not match aListed, are
            // discarded and the wait goes on.
            if ("sch".equals(message.get("subscriptionId"))
                    && ids((List<Process>) message.get("processes")).contains(aProcess.getID()) == aListed)
                return message;
        }
        return null;
    }

    /**
     * Maps processes to their IDs so membership can be checked by ID instead of by object
     * equality.
     */
    private static List<Long> ids(List<Process> aProcesses) {
        return aProcesses.stream().map(Process::getID).collect(Collectors.toList());
    }
}
