/*
 * Immutable name, version and platform triple that BinaryBundleFetcher form-encodes into the
 * lookup query string.
 */
package com.welreren.oms.invoker.rs.bin;

import org.jetbrains.annotations.NotNull;

public class RSBinaryBundleQuery {
    private final String name;
    private final String version;
    private final String platform;

    public RSBinaryBundleQuery( @NotNull String aName,
                                @NotNull String aVersion,
                                @NotNull String aPlatform )
    {
        name = aName;
        version = aVersion;
        platform = aPlatform;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public String toString() {
        // Name tool, version 1.0 and platform linux render as name[tool] version[1.0]
        // platform[linux].
        return "name[" + name + "] version[" + version + "] platform[" + platform + "]";
    }
}
