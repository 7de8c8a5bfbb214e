/*
 * Builds a key-ordered report about the running JVM and host. The report starts from
 * caller-supplied properties, optionally merged with one key read from a classpath properties
 * file. It then adds six chosen system properties, four processor environment variables when they
 * are set, heap figures and, where the platform bean offers them, physical memory. Each query()
 * call builds a fresh TreeMap from the stored properties, so repeated calls show current memory
 * values. withExtraProperties mutates the stored map and returns this, so it can be chained before
 * query().
 */
package com.welreren.oms.invoker.service.info;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;

public class RuntimeInfoQuery
{
    /**
     * Only system properties whose names are in this list are copied into the report.
     */
    private static final List<String> PROPERTIES_TO_REPORT = Arrays.asList(
        "java.version",
        "java.vendor",
        "java.vm.name",
        "os.name",
        "os.arch",
        "os.version"
    );

    /**
     * Each name is looked up with System.getenv, and unset variables are left out of the report.
     */
    private static final List<String> ENV_VARS_TO_REPORT = Arrays.asList(
        "PROCESSOR_IDENTIFIER",
        "PROCESSOR_ARCHITECTURE",
        "PROCESSOR_ARCHITEW6432",
        "NUMBER_OF_PROCESSORS"
    );

    /**
     * A TreeMap, so every report is ordered by key; each query() result starts from a copy of it.
     */
    private final Map<String, String> properties;

    public RuntimeInfoQuery(@NotNull Map<String, String> aProperties)
    {
        // Copies the given map, so later changes to the caller's map do not reach the query.
        properties = new TreeMap<String, String>(aProperties);
    }

    public RuntimeInfoQuery()
    {
        properties = new TreeMap<String, String>();
    }

    /**
     * Adds the loader's properties to the ones the query starts from.
     */
    public RuntimeInfoQuery withExtraProperties(@NotNull VersionPropertiesLoader aLoader)
    {
        // Loader keys overwrite equal keys given to the constructor; an empty loader result
        // changes nothing.
        properties.putAll(aLoader.getProperties());
        return this;
    }

    /**
     * Runs query() and logs each entry as "key=value".
     */
    public Map<String, String> query(@NotNull Log aLog)
    {
        Map<String, String> result = query();
        for (Map.Entry<String, String> entry : result.entrySet())
            aLog.info(entry.getKey() + "=" + entry.getValue());
        return result;
    }

    public Map<String, String> query()
    {
        // Works on a copy, so the values added below never end up in the stored properties.
        Map<String, String> result = new TreeMap<String, String>(properties);
        Properties p = System.getProperties();
        for (Object key : p.keySet())
        {
            String k = key.toString();
            if (PROPERTIES_TO_REPORT.contains(k))
            {
                // A listed system property overwrites a stored property of the same name.
                result.put(k, p.get(key).toString());
            }
        }

        for (String key : ENV_VARS_TO_REPORT)
        {
            String value = System.getenv(key);
            if (value != null)
            {
                result.put(key, value);
            }
        }

        Runtime runtime = Runtime.getRuntime();
        result.put("runtime.memory.free", formatMemory(runtime.freeMemory()));
        result.put("runtime.memory.total", formatMemory(runtime.totalMemory()));
        result.put("runtime.memory.max", formatMemory(runtime.maxMemory()));
        result.put("processors.count", String.valueOf(runtime.availableProcessors()));

        final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        try
        {
            // The platform bean is read through this interface by reflection. If the interface
            // cannot be loaded or a call fails, the catch below swallows the error, and whichever
            // physical-memory keys were not yet written are missing from the report.
            Class<?> beanClass = Thread.currentThread().getContextClassLoader().loadClass("com.sun.management.OperatingSystemMXBean");
            Method method = getMethodWithName(beanClass, "getTotalPhysicalMemorySize");
            if (method != null)
            {
                result.put("physical.memory.total", formatMemory((Long) method.invoke(osBean)));
            }

            method = getMethodWithName(beanClass, "getFreePhysicalMemorySize");
            if (method != null)
            {
                result.put("physical.memory.free", formatMemory((Long) method.invoke(osBean)));
            }
        } catch (Exception e)
        {
            // ignore errors here...
        }

        return result;
    }

    private Method getMethodWithName(Class<?> beanClass, String aMethodName)
    {
        try
        {
            // Any failure, such as a method this JVM does not offer, yields null, which the caller
            // treats as "skip this key".
            return beanClass.getMethod(aMethodName);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    private static String formatMemory(long aSize)
    {
        // Zero and negative sizes stop here, before the logarithm below, which would otherwise
        // fail on them.
        if (aSize <=0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // digitGroups is the power of 1024 at or below aSize. For 1536, log10(1536)/log10(1024) is
        // about 1.06, which truncates to 1, so the result is 1536/1024 = 1.5 and the text "1.5 kB
        // (1536)"; sizes under 1024 give 0 and the unit "B".
        int digitGroups = (int) (Math.log10(aSize)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(aSize/Math.pow(1024, digitGroups))
            + " " + units[digitGroups] + " (" + aSize + ")";
    }

    /**
     * Reads one key from a properties file on the classpath. The map holds that key only, and is
     * empty when the file or the key is missing.
     */
    public static class VersionPropertiesLoader
    {
        private final String key;
        private final String resource;

        public VersionPropertiesLoader(@NotNull String aKey, @NotNull String aClasspathResource)
        {
            key = aKey;
            resource = aClasspathResource;
        }

        public Map<String, String> getProperties()
        {
            Map<String, String> result = new TreeMap<String, String>();
            // The resource is resolved through the class loader of RuntimeInfoQuery, and
            // try-with-resources closes the stream when one was found.
            try (InputStream in = RuntimeInfoQuery.class.getClassLoader().getResourceAsStream(resource))
            {
                if (in != null)
                {
                    Properties p = new Properties();
                    p.load(in);
                    if (p.getProperty(key) != null)
                        result.put(key, p.getProperty(key));
                }
            }
            catch (Exception e)
            {
                // an unreadable file counts as a missing one
            }
            return result;
        }
    }
}
