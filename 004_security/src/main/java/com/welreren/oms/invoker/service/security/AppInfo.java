/*
 * Reads the name, version, build date and jar name from the classpath resource build.properties
 * and keeps them in one lazily created instance. Every static getter goes through getInstance, so
 * the file is first read on the first getter call, not at class load. An IOException while loading
 * is rethrown as IllegalStateException.
 */
package com.welreren.oms.invoker.service.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class AppInfo {
    private final String name;
    private final String version;
    private final String buildDate;
    private final String jarName;
    private static AppInfo instance;

    @NotNull
    public static String getVersion() {
        return getInstance()
                       .version;
    }

    @NotNull
    public static String getName() {
        return getInstance()
                       .name;
    }

    @NotNull
    public static String getBuildDate() {
        return getInstance()
                       .buildDate;
    }

    @NotNull
    public static String getJarName() {
        return getInstance()
                       .jarName;
    }

    @NotNull
    private static AppInfo getInstance() {
        // Later calls reuse the instance created here instead of reading the properties file
        // again.
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    private AppInfo() {
        Properties p = new Properties();
        try (InputStream in = getClass().getClassLoader()
                           .getResourceAsStream("build.properties")) {
            p.load(in);
            name = p.getProperty("name");
            version = p.getProperty("version");
            buildDate = p.getProperty("buildDate");
            jarName = p.getProperty("jarName");
        } catch (IOException e) {
            // Wrapping the checked IOException lets the constructor and the getters avoid
            // declaring it, so callers see an unchecked failure.
            throw new IllegalStateException(e);
        }

    }

}
