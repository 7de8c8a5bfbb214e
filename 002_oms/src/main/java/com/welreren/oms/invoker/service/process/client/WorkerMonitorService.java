/*
 * Registers this machine as a worker with a registry and keeps that registration fed with host
 * metrics. start() prepares the number format and a system monitor, using JavaSysMon or, if that
 * fails, a reflective reader of the platform OperatingSystemMXBean. It also registers any
 * descriptor set beforehand. allocate and release swap the registered descriptor, which the
 * synchronized methods share. Each run() call reads the current descriptor under the lock,
 * collects RAM, CPU, OS and active-consumer values into Properties, and pushes them with retries.
 * When pushing fails for good, the worker is unregistered, and later runs do nothing until a new
 * allocate. getIP separately asks a configured URL for the external address.
 */
package com.welreren.oms.invoker.service.process.client;

import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.sun.management.OperatingSystemMXBean;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.Nullable;

public class WorkerMonitorService
{
    private static Log log = LogFactory.getLog("eoms.invoker.worker-monitor-service");
    /**
     * Set only by start(). If collectUpdates runs without it, formatting throws, and the method's
     * catch returns whatever keys were set before that point.
     */
    private DecimalFormat df;
    private WorkerRegistry workerRegistry;
    private String ipURL;

    private WorkerDescriptor workerDescriptor;
    private JavaSysMon monitor;
    /**
     * Created only when JavaSysMon could not be created.
     */
    private WorkerMonitorService.FallbackMonitor fallbackMonitor;
    /**
     * Previous CPU sample. Load is computed against it, so the first collectUpdates call stores a
     * sample but reports no cpu.load.
     */
    private CpuTimes cpuTimes;
    /**
     * Number of extra attempts after the first; pushUpdates tries retries + 1 times.
     */
    private int retries;
    /**
     * Pause in milliseconds between attempts, passed to Thread.sleep.
     */
    private int retryTimeout;

    public void setWorkerRegistry(WorkerRegistry aWorkerRegistry)
    {
        workerRegistry = aWorkerRegistry;
    }

    public void setIpURL(String aIpURL)
    {
        ipURL = aIpURL;
    }

    public void setUpdateRetryTimeout(int aUpdateRetryTimeout)
    {
        retryTimeout = aUpdateRetryTimeout;
    }

    public void setUpdateRetries(int aRetries)
    {
        retries = aRetries;
    }

    public void start() throws Exception
    {
        // Locale.US fixes "." as the decimal separator and "," for grouping; with this pattern,
        // 1234.5 formats as "1,234.50".
        df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.applyPattern("#,###,###,##0.00");

        try
        {
            // Catching Throwable covers errors as well as exceptions, so a monitor that cannot
            // start only leads to the fallback.
            monitor = new JavaSysMon();
        }
        catch (Throwable t)
        {
            monitor = null;
            log.warn("can not load system-monitor: " + t.getMessage());
        }

        // If the fallback fails as well, collectUpdates reports only the active consumer count.
        if (monitor == null)
        {
            log.warn("trying to create fallback monitor");
            try
            {
                fallbackMonitor = new WorkerMonitorService.FallbackMonitor();
            }
            catch (Throwable t)
            {
                fallbackMonitor = null;
                log.warn("can not create fallback system-monitor -> working without CPU and RAM data: " + t.getMessage());
            }
        }

        synchronized (this)
        {
            if (workerDescriptor != null)
            {
                // The registry's answer replaces the local descriptor, so later calls use the
                // descriptor it returns.
                workerDescriptor = workerRegistry.register(workerDescriptor);
                log.info("registered worker[" + workerDescriptor.getID() + "]");
            }
        }

        log.info("started");
    }

    public void stop()
    {
        // After release the descriptor is null, so run() does nothing until allocate registers
        // again.
        release();
        monitor = null;
        log.info("stopped");
    }

    public synchronized Long getWorkerID()
    {
        // A missing descriptor maps to -1, and any ID of zero or below gives null.
        long id = workerDescriptor == null ? -1 : workerDescriptor.getID();
        return id > 0 ? id : null;
    }

    public synchronized WorkerDescriptor allocate(WorkerDescriptor aWorker) throws Exception
    {
        if (workerDescriptor == null)
        {
            workerDescriptor = workerRegistry.register(aWorker);
            log.info("registered worker[" + workerDescriptor.getID() + "]");
            return workerDescriptor;
        }
        else
        {
            // release unregisters the held descriptor and clears it, so the recursive call takes
            // the first branch. The lock is reentrant, and the recursion goes exactly one level
            // deep, even when unregistering fails.
            release();
            return allocate(aWorker);
        }
    }

    public synchronized void release()
    {
        if (workerDescriptor != null)
        {
            try
            {
                workerRegistry.unregister(workerDescriptor.getID());
                log.info("unregistered worker[" + workerDescriptor.getID() + "]");
            }
            catch (Throwable e)
            {
                log.warn("can not unregister worker[" + workerDescriptor.getID() + "] " + e.getMessage());
            }
            // Cleared even when unregistering fails, so the service stops reporting for that
            // worker either way.
            workerDescriptor = null;
        }
    }

    public synchronized String getWorkerUniqueName()
    {
        // For example, name "node" with ID 7 gives "node-7".
        return workerDescriptor != null ? workerDescriptor.getName() + "-" + workerDescriptor.getID() : "UNKNOWN";
    }

    /**
     * Lets run() read the descriptor under the lock and then collect and push without holding it.
     */
    private synchronized WorkerDescriptor getWorkerDescriptor()
    {
        return workerDescriptor;
    }

    /**
     * Fetches the external IP from the configured URL.
     *
     * @return ip
     */
    @Nullable
    public String getIP()
    {
        InputStream in = null;
        try
        {
            // Any failure, from connecting through parsing to an answer without exactly one ip
            // element, is caught below and yields null.
            URL url = new URL(ipURL);
            URLConnection conn = url.openConnection();
            conn.connect();

            in = conn.getInputStream();
            SAXReader reader = new SAXReader();
            // Rejects DOCTYPE declarations, so an answer carrying one fails to parse and gives
            // null.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = reader.read(in);

            // The XPath matches ip elements at any depth in the answer.
            List<Element> list = (List) doc.selectNodes("//ip");
            if (list.size() != 1)
            {
                throw new Exception("irregular server answer");
            }

            Element el = list.get(0);
            return el.getTextTrim();
        }
        catch (Exception e)
        {
            log.warn("cannot get ip from url " + ipURL, e);
            return null;
        }
        finally
        {
            // The stream is closed quietly, because a close failure must not replace the result
            // already chosen.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Throwable e)
                {
                }
            }
        }
    }

    public Properties collectUpdates(WorkerDescriptor aWorker)
    {
        final Properties p = new Properties();
        try
        {
            // Only one source is used: JavaSysMon when it was created, otherwise the fallback. RAM
            // values are written in bytes.
            if (monitor != null)
            {
                MemoryStats s = monitor.physical();
                if (s != null)
                {
                    p.setProperty("ram.total", String.valueOf(s.getTotalBytes()));
                    p.setProperty("ram.free", String.valueOf(s.getFreeBytes()));
                }

                CpuTimes current = monitor.cpuTimes();
                if (current != null)
                {
                    if (cpuTimes != null)
                    {
                        // Load is measured between the previous sample and this one, and the
                        // current sample becomes the base for the next call.
                        float cpu = current.getCpuUsage(cpuTimes);
                        p.setProperty("cpu.load", df.format(cpu));
                    }
                    cpuTimes = current;
                }
                // The frequency in Hz is divided by 1e9; for example, 4 CPUs at 2,400,000,000 Hz
                // give "4 x 2.40 GHz".
                p.setProperty("cpu.info", monitor.numCpus() + " x " + df.format(monitor.cpuFrequencyInHz() / 1000000000.0F) + " GHz");
                if (monitor.osName() != null) p.setProperty("os.name", monitor.osName());
            }
            else if (fallbackMonitor != null)
            {
                // The fallback returns -1 for values it cannot read, and these checks leave such
                // keys out.
                long totalBytes = fallbackMonitor.getTotalMemory();
                if (totalBytes >= 0) p.setProperty("ram.total", String.valueOf(totalBytes));
                long freeBytes = fallbackMonitor.getFreeMemory();
                if (freeBytes >= 0) p.setProperty("ram.free", String.valueOf(freeBytes));
                double cpuLoad = fallbackMonitor.getCpuLoad();
                if (cpuLoad >= 0) p.setProperty("cpu.load", df.format(cpuLoad));
                int cpus = fallbackMonitor.getNumCPUs();
                if (cpus > 0) p.setProperty("cpu.info", cpus + " CPU");
                String osName = fallbackMonitor.getOSName();
                if (osName != null) p.setProperty("os.name", osName);
            }
            // All collection shares one try with an empty catch, so any exception stops it midway
            // and the caller gets the keys set so far.
            p.setProperty("worker.consumer.active", aWorker.getActiveConsumers());
        }
        catch (Exception e)
        {
        }
        return p;
    }

    private boolean isFatalError(Throwable aError)
    {
        // A null error or a null message counts as not fatal; only a message containing this
        // phrase is fatal.
        String msg = aError != null ? aError.getMessage() : "";
        return msg != null && msg.indexOf("no such worker descriptor registered") != -1;
    }

    public void pushUpdates(WorkerDescriptor aWorker, Properties aProperties) throws Throwable
    {
        // Makes up to retries + 1 attempts. With retries = 2 and retryTimeout = 500 there are at
        // most 3 tries and two 500 ms pauses. A negative retries skips the loop, and the method
        // returns without any update.
        for (int i = 0; i <= retries; i++)
        {
            try
            {
                workerRegistry.update(aWorker.getID(), aProperties);
                return;
            }
            catch (Throwable t)
            {
                // A fatal error is rethrown at once, without using the remaining attempts.
                if (isFatalError(t))
                {
                    log.warn("updating worker trial number[" + (i + 1) + "] of attempts[" + (retries + 1) + "] failed with fatal-error : "
                             + t.getMessage() + " -> giving up");
                    throw t;
                }
                else if (i < retries)
                {
                    log.warn("updating worker trial number[" + (i + 1) + "] of attempts[" + (retries + 1) + "] failed : "
                             + t.getMessage() + " -> will try again in " + retryTimeout + "ms");
                    // An interrupt during the pause propagates out of the method, ending the
                    // retries.
                    Thread.sleep(retryTimeout);
                }
                else
                {
                    log.warn("updating worker trial number[" + (i + 1) + "] of attempts[" + (retries + 1) + "] failed : "
                             + t.getMessage() + " -> giving up");
                    throw t;
                }
            }
        }
    }

    public void run()
    {
        try
        {
            WorkerDescriptor d = getWorkerDescriptor();
            if (d != null)
            {
                Properties p = collectUpdates(d);
                pushUpdates(d, p);
            }
        }
        catch (Throwable t)
        {
            log.warn("can not update worker (will try to unregister it later): " + t.getMessage());
            // Unregisters and clears the descriptor immediately, so later runs skip the update
            // until a new allocate.
            release();
        }
    }

    /**
     * Fallback monitor reading system data from the OperatingSystemMXBean via reflection.
     */
    private static class FallbackMonitor
    {
        private OperatingSystemMXBean osBean;
        private Method getFreeMemory;
        private Method getTotalMemory;
        private Method getCpuLoad;
        private Method getOSName;
        private Method getAvailableProcessors;

        /**
         * Fails with an exception, caught by start(), when the platform bean is not the
         * com.sun.management type or when none of the free-memory, total-memory and CPU-load
         * methods exist. The OS name and processor count are optional.
         */
        public FallbackMonitor() throws Exception
        {
            osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            Class<?> beanClass = Thread.currentThread().getContextClassLoader().loadClass("com.sun.management.OperatingSystemMXBean");
            getFreeMemory = getMethodWithName(beanClass, "getFreePhysicalMemorySize");
            getTotalMemory = getMethodWithName(beanClass, "getTotalPhysicalMemorySize");
            getCpuLoad = getMethodWithName(beanClass, "getProcessCpuLoad");
            getOSName = getMethodWithName(beanClass, "getName");
            getAvailableProcessors = getMethodWithName(beanClass, "getAvailableProcessors");
            if (getFreeMemory == null && getTotalMemory == null && getCpuLoad == null)
            {
                throw new Exception("OperatingSystemMXBean has no useful methods -> fallback monitor creation failed");
            }
        }

        private Method getMethodWithName(Class<?> beanClass, String aMethodName)
        {
            try
            {
                return beanClass.getMethod(aMethodName);
            }
            catch (Throwable t)
            {
                return null;
            }
        }

        public long getTotalMemory()
        {
            // -1 signals "unavailable" to collectUpdates, which then leaves the key out.
            long result = -1;
            if (getTotalMemory != null)
            {
                try
                {
                    result = (Long) getTotalMemory.invoke(osBean);
                }
                catch (Throwable e)
                {
                    // ignore exception
                }
            }
            return result;
        }

        public long getFreeMemory()
        {
            long result = -1;
            if (getFreeMemory != null)
            {
                try
                {
                    result = (Long) getFreeMemory.invoke(osBean);
                }
                catch (Throwable e)
                {
                    // ignore exception
                }
            }
            return result;
        }

        public double getCpuLoad()
        {
            double result = -1;
            if (getCpuLoad != null)
            {
                try
                {
                    // The reflective result is cast to Double, and any failure keeps the -1
                    // sentinel.
                    result = (Double) getCpuLoad.invoke(osBean);
                }
                catch (Throwable e)
                {
                    // ignore exception
                }
            }
            return result;
        }

        public String getOSName()
        {
            String result = null;
            if (getOSName != null)
            {
                try
                {
                    // Returns the value directly; result stays null when the method is missing or
                    // the call fails.
                    return (String) getOSName.invoke(osBean);
                }
                catch (Throwable e)
                {
                    // ignore exception
                }
            }
            return result;
        }

        public int getNumCPUs()
        {
            int result = -1;
            if (getAvailableProcessors != null)
            {
                try
                {
                    // Returns directly; without the method, or on failure, the caller gets -1, and
                    // collectUpdates skips cpu.info.
                    return (Integer) getAvailableProcessors.invoke(osBean);
                }
                catch (Throwable e)
                {
                    // ignore exception
                }
            }
            return result;
        }
    }
}
