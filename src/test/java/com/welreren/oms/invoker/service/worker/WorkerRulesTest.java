/*
 * Checks, without starting any server, the rules that several worker parts rest on: the
 * consumer-thread count that WorkerFactory derives from its setting, that every resource locator
 * kind survives the toString and valueOf round trip, how an empty system field falls back to a
 * default, and the order VersionComparator gives.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.rs.VersionComparator;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.eoms.EOMSResourceLocator;
import com.welreren.oms.invoker.service.resource.local.LocalResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the worker's jobs rest on: the number of consumer threads, locators in their string
 * form, version order.
 */
public class WorkerRulesTest {

    @Test
    public void consumersNumber() throws Exception {
        // getConsumersNumber is private static, so it is reached by reflection with a null target.
        // A number is taken as is. cpu-cores takes the second argument (8 gives 8). cpu-cores-x2
        // doubles it (16), and gives 2 when that argument is null. 0 and unparsable text fall back
        // to 1.
        Method m = WorkerFactory.class.getDeclaredMethod("getConsumersNumber", String.class, String.class, Log.class);
        m.setAccessible(true);
        Log log = LogFactory.getLog(getClass());
        assertEquals(3, m.invoke(null, "3", "8", log));
        assertEquals(8, m.invoke(null, "cpu-cores", "8", log));
        assertEquals(16, m.invoke(null, "cpu-cores-x2", "8", log));
        assertEquals(2, m.invoke(null, "cpu-cores-x2", null, log));
        assertEquals(1, m.invoke(null, "0", "8", log));
        assertEquals(1, m.invoke(null, "many", "8", log));
    }

    @Test
    public void locatorsRoundTrip() {
        // One locator of each kind, plain and with a named system, storage or spooler. Each must
        // parse back from its string into an equal locator that reports the same system for the
        // default "default".
        ResourceLocator[] locators = {
                new LocalResourceLocator(1001, "a.dat"), new LocalResourceLocator(7, "b.dat").system("s1"),
                new SpoolerResourceLocator("home", "c.pdf"), new SpoolerResourceLocator("home", "c.pdf").spooler("s2"),
                new SpoolerHTTPResourceLocator("10", "20", "d.pdf"), new SpoolerHTTPResourceLocator("10", "20", "d.pdf").spooler("s3"),
                new EOMSResourceLocator("e1f2"), new EOMSResourceLocator("e1f2").storage("s4")};
        for (ResourceLocator next : locators) {
            ResourceLocator parsed = ResourceLocator.valueOf(next.toString());
            assertEquals(next, parsed);
            assertEquals(next.getSystem("default"), parsed.getSystem("default"));
        }
        try {
            // An unknown scheme is refused with IllegalArgumentException.
            ResourceLocator.valueOf("ftp:x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void uploadDestinationsNameTheirSystem() {
        // UploadElement appends a stub file name (and id) to the destination to read its system.
        assertEquals("s1", LocalResourceLocator.valueOf("local:s1:parser-stub.dat").getSystem("default"));
        // An empty system field between the colons yields the default passed to getSystem.
        assertEquals("default", LocalResourceLocator.valueOf("local::parser-stub.dat").getSystem("default"));
        assertEquals("s4", EOMSResourceLocator.valueOf("eoms:s4:parser-stub-id").getSystem("default"));
        assertEquals("default", EOMSResourceLocator.valueOf("eoms::parser-stub-id").getSystem("default"));
    }

    @Test
    public void versionOrder() {
        // Parts compare as numbers, so 10 beats 9. A missing part ranks below 0, so "0.1" is less
        // than "0.1.0". null ranks below any version.
        VersionComparator c = new VersionComparator();
        assertEquals(0, c.compare("0.0.1", "0.0.1"));
        assertTrue(c.compare("0.0.10", "0.0.9") > 0);
        assertTrue(c.compare("0.1", "0.1.0") < 0);
        assertTrue(c.compare(null, "0.0.1") < 0);
    }
}
