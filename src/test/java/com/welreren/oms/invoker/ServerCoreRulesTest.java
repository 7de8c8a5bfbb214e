package com.welreren.oms.invoker;

import static com.welreren.oms.invoker.ServerCoreJobsTest.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welreren.oms.invoker.service.lock.LockService;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessService;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.TerminatedProcessDAO;
import com.welreren.oms.invoker.service.process.UnknownProcessException;
import com.welreren.oms.invoker.service.system.SystemService;

import java.util.ArrayList;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The rules and error paths the server's jobs rest on: unknown processes, and the collectors that
 * kill or purge processes.
 */
public class ServerCoreRulesTest {
    private static ClassPathXmlApplicationContext ctx;
    private static ProcessService processService;

    @BeforeClass
    public static void startServer() {
        ctx = ServerTestSupport.startOnMemoryDatabase("coreRules");
        processService = ctx.getBean(ProcessService.class);
    }

    @AfterClass
    public static void stopServer() {
        ctx.close();
    }

    private static void assertUnknown(long aID, ProcessCall aCall) throws Exception {
        try {
            aCall.run();
            fail("process " + aID + " known");
        } catch (UnknownProcessException e) {
            assertTrue(e.getMessage().contains(String.valueOf(aID)));
        }
    }

    private interface ProcessCall {
        void run() throws Exception;
    }

    private static Process activate(String aResource) throws Exception {
        Process process = schedule(processService, aResource, "collected");
        processService.activate(process, 1L);
        return processService.get(process.getID());
    }

    private static Process awaitTerminated(long aID) throws Exception {
        for (int i = 0; i < 100 && processService.get(aID).getStatus() != ProcessStatus.TERMINATED; i++)
            Thread.sleep(50);
        return processService.get(aID);
    }

    @Test
    public void unknownProcessesAreRefused() throws Exception {
        assertUnknown(424242, () -> processService.get(424242));
        assertUnknown(424242, () -> processService.terminate(424242, null));
        // only active processes take updates; terminated ones can't be activated again
        Process scheduled = schedule(processService, "res-u", "unknown");
        assertUnknown(scheduled.getID(), () -> processService.update(scheduled.getID(), 1000, null));
        processService.terminate(scheduled.getID(), null);
        assertUnknown(scheduled.getID(), () -> processService.activate(scheduled, 1L));
    }

    @Test
    public void expiredLockKillsItsProcess() throws Exception {
        Process process = activate("res-expiring");
        ctx.getBean(LockService.class).protract(process.getResources().get(0).getLockID(), 1);
        Thread.sleep(20);

        ctx.getBean("expiredLockCollector", Runnable.class).run();

        Process killed = awaitTerminated(process.getID());
        assertEquals(ProcessStatus.TERMINATED, killed.getStatus());
        assertTrue(killed.getProperties().get("system-message").toString().contains("lock expired"));
    }

    @Test
    public void timeoutCollectorKillsOnlyExpiredProcesses() throws Exception {
        Process expired = activate("res-timeout");
        Process alive = activate("res-alive");
        processService.update(expired.getID(), 1, null);
        Thread.sleep(20);

        ctx.getBean("expiredTimeoutProcessCollector", Runnable.class).run();

        Process killed = processService.get(expired.getID());
        assertEquals(ProcessStatus.TERMINATED, killed.getStatus());
        assertTrue(killed.getProperties().get("system-message").toString().contains("process expired"));
        assertEquals(ProcessStatus.ACTIVE, processService.get(alive.getID()).getStatus());
    }

    @Test
    public void terminatedProcessesArePurgedAfterTheKeptHours() throws Exception {
        TerminatedProcessDAO terminatedDAO = ctx.getBean("terminatedProcessDAO", TerminatedProcessDAO.class);
        long hour = 3600 * 1000L;
        Process old = new Process();
        old.setID(ctx.getBean(SystemService.class).next());
        old.setCreated(new Date(System.currentTimeMillis() - 26 * hour));
        old.setTerminated(new Date(System.currentTimeMillis() - 25 * hour));
        old.setResources(new ArrayList<>());
        terminatedDAO.insert(old);
        Process recent = schedule(processService, "res-recent", "purged");
        processService.terminate(recent.getID(), null);

        ctx.getBean("terminatedProcessCollector", Runnable.class).run();

        assertNull(terminatedDAO.selectByID(old.getID()));
        assertNotNull(terminatedDAO.selectByID(recent.getID()));
    }
}
