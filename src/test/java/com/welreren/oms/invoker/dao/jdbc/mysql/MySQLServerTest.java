/*
 * Runs the server's Spring context against an external database chosen by setting eoms.invoker.db
 * to mysql, and skips the whole class when EOMS_TEST_MYSQL_URL is unset or empty. startServer sets
 * the system properties, starts the context once through ServerTestSupport and calls reset on the
 * scheduled, active and terminated process DAOs. The tests then share that context and drive its
 * ProcessService, LockService, SystemDAO and TerminatedProcessDAO beans. Resource names get
 * System.nanoTime appended so no two runs use the same name. stopServer closes the context and
 * clears the same properties.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.ServerTestSupport;
import com.welreren.oms.invoker.service.lock.LockService;
import com.welreren.oms.invoker.service.lock.LockToken;
import com.welreren.oms.invoker.service.lock.MaxLocksNumberReachedException;
import com.welreren.oms.invoker.service.lock.UnknownLockException;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessDAO;
import com.welreren.oms.invoker.service.process.ProcessService;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.TerminatedProcessCollector;
import com.welreren.oms.invoker.service.process.TerminatedProcessDAO;
import com.welreren.oms.invoker.service.process.UnknownProcessException;
import com.welreren.oms.invoker.service.system.SystemDAO;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.Assert.*;

/**
 * The server on MariaDB through the MySQL DAO family (oms.dao.mysql.xml), behind the serial check.
 * Runs when the environment variable EOMS_TEST_MYSQL_URL names the database (.ci/run sets it).
 */
public class MySQLServerTest {

    /**
     * The properties the class sets and later clears. The first loop in startServer writes 3600000
     * into all of them, and then the db and url entries are overwritten with their real values.
     * They are listed here so that stopServer clears them as well.
     */
    private static final String[] PROPERTIES = {"eoms.invoker.db", "eoms.invoker.mysql.url",
            "eoms.invoker.delay.pool-activator", "eoms.invoker.delay.collectors",
            "eoms.invoker.delay.system-info", "eoms.invoker.delay.monitor"};

    /**
     * Shared by every test. It stays null when the assumption below fails, and stopServer checks
     * for that before closing.
     */
    private static ClassPathXmlApplicationContext ctx;

    @BeforeClass
    public static void startServer() throws Exception {
        String url = System.getenv("EOMS_TEST_MYSQL_URL");
        // A failed assumption makes JUnit skip the class instead of failing it. The @AfterClass
        // method still runs in that case, hence the null check there.
        Assume.assumeTrue("EOMS_TEST_MYSQL_URL is not set", url != null && !url.isEmpty());
        // These values have to be in place before ServerTestSupport.start builds the context.
        for (String property : PROPERTIES)
            System.setProperty(property, "3600000");
        System.setProperty("eoms.invoker.db", "mysql");
        System.setProperty("eoms.invoker.mysql.url", url);
        ctx = ServerTestSupport.start();
        // The database is external and can hold rows from earlier runs, so every process DAO is
        // reset before any test runs.
        for (String dao : new String[] {"scheduledProcessDAO", "activeProcessDAO", "terminatedProcessDAO"})
            ctx.getBean(dao, ProcessDAO.class).reset();
    }

    @AfterClass
    public static void stopServer() {
        if (ctx != null)
            ctx.close();
        for (String property : PROPERTIES)
            System.clearProperty(property);
    }

    @Test
    public void processLifecycle() throws Exception {
        ProcessService processes = ctx.getBean(ProcessService.class);
        LockService locks = ctx.getBean(LockService.class);
        Map<String, Object> properties = new HashMap<>();
        properties.put("eoms.process", "mysql-test");

        // Priority 5 and one resource whose name is unique to this run, so no other lock can
        // already hold it.
        long id = processes.schedule(5, Collections.singletonList("res-life-" + System.nanoTime()), properties).getID();
        Process process = processes.get(id);
        assertEquals(ProcessStatus.SCHEDULED, process.getStatus());
        assertEquals(Integer.valueOf(5), process.getPriority());
        assertEquals("mysql-test", process.getProperties().get("eoms.process"));
        assertNull(process.getResources().get(0).getLockID());

        processes.activate(process, 7L);
        process = processes.get(id);
        assertEquals(ProcessStatus.ACTIVE, process.getStatus());
        assertEquals(Long.valueOf(7), process.getWorker());
        Long lockID = process.getResources().get(0).getLockID();
        assertNotNull(locks.get(lockID));
        assertEquals(1, processes.getWorkerActiveProcesses(7).size());

        // 600000 is the new expiry span. The checks below accept anything more than 500000 ms from
        // now, for both the process and its lock, which leaves 100000 ms of slack for the test's
        // own running time.
        processes.update(id, 600000, Collections.singletonMap("eoms.process.message", "half way"));
        process = processes.get(id);
        assertEquals("half way", process.getProperties().get("eoms.process.message"));
        assertTrue(process.getExpires().getTime() > System.currentTimeMillis() + 500000);
        assertTrue(locks.get(lockID).getExpires().getTime() > System.currentTimeMillis() + 500000);

        processes.terminate(id, Collections.singletonMap("eoms.process.message", "done"));
        process = processes.get(id);
        assertEquals(ProcessStatus.TERMINATED, process.getStatus());
        assertEquals("done", process.getProperties().get("eoms.process.message"));
        assertNull(process.getResources().get(0).getLockID());
        assertNull(locks.get(lockID));
        // update throws UnknownProcessException for a terminated id, even though get above still
        // returns that process.
        try {
            processes.update(id, 1000, null);
            fail("a terminated process can not be updated");
        } catch (UnknownProcessException expected) {
        }
    }

    @Test
    public void locksAcquireRefuseRelease() throws Exception {
        LockService locks = ctx.getBean(LockService.class);
        String resource = "res-lock-" + System.nanoTime();

        LockToken first = locks.acqure(resource, 60000, 1);
        try {
            locks.acqure(resource, 60000, 1);
            fail("a second lock beyond the maximum of 1");
        } catch (MaxLocksNumberReachedException expected) {
        }
        LockToken second = locks.acqure(resource, 60000, 2);

        // Releasing the first lock leaves the second one intact. Releasing the same id a second
        // time throws UnknownLockException.
        locks.release(first.getID());
        assertNull(locks.get(first.getID()));
        assertEquals(resource, locks.get(second.getID()).getResourceID());
        try {
            locks.release(first.getID());
            fail("released twice");
        } catch (UnknownLockException expected) {
        }
        locks.release(second.getID());
        // With both locks released, a maximum of 1 is met again, which shows that released locks
        // no longer count.
        locks.release(locks.acqure(resource, 60000, 1).getID());
    }

    @Test
    public void idBlocksFromSystemDAO() throws Exception {
        SystemDAO system = ctx.getBean("systemDAO", SystemDAO.class);
        long first = system.next();
        assertEquals(first + system.interval(), system.next());
    }

    @Test
    public void terminatedPagingAndPurge() throws Exception {
        TerminatedProcessDAO terminated = ctx.getBean("terminatedProcessDAO", TerminatedProcessDAO.class);
        long base = ctx.getBean("systemDAO", SystemDAO.class).next();
        // 50 processes terminated one second apart, ten days ago, and one just before them
        long start = (System.currentTimeMillis() / 1000 - 10 * 86400) * 1000;
        // start is rounded down to a whole second. The ids run from base (i = -1) to base + 50. i
        // = -1 terminates one second before start, outside the interval queried below.
        for (int i = -1; i < 50; i++) {
            Process process = new Process();
            process.setID(base + i + 1);
            process.setCreated(new Date(start - 60000));
            process.setTerminated(new Date(start + i * 1000L));
            terminated.insert(process);
        }

        Set<Long> ids = new HashSet<>();
        for (int offset = 0; offset < 60; offset += 20) {
            // The interval from start to start + 49000 covers i = 0 to 49, which is 50 processes.
            // Pages at offsets 0, 20 and 40 therefore hold 20, 20 and 10.
            List<Process> page = terminated.selectForTimeInterval(ProcessStatus.TERMINATED, start + 49000, start, offset, 20);
            assertEquals(offset < 40 ? 20 : 10, page.size());
            for (Process process : page)
                ids.add(process.getID());
        }
        // 50 distinct ids across the three pages show that the pages neither overlap nor skip a
        // row. The absence of base shows that the i = -1 process stayed outside.
        assertEquals(50, ids.size());
        assertFalse(ids.contains(base));

        ProcessService processes = ctx.getBean(ProcessService.class);
        // A process terminated just now, with no resources or properties, must survive the
        // collector run below while the ten-day-old ones are removed.
        long recent = processes.schedule(1, null, null).getID();
        processes.terminate(recent, null);
        // The collector is run directly on this thread, so its effect can be checked right away.
        ctx.getBean(TerminatedProcessCollector.class).run();
        assertTrue(terminated.selectForTimeInterval(ProcessStatus.TERMINATED, start - 1000, start + 49000, 0, 100).isEmpty());
        assertNotNull(terminated.selectByID(recent));
    }
}
