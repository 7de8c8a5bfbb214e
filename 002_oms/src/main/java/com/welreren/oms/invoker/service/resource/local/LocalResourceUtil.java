package com.welreren.oms.invoker.service.resource.local;

import java.io.File;

/**
 * Where the local store keeps a resource: every id gets its own home "base-dir/id", holding the
 * file under its name.
 */
public final class LocalResourceUtil {

    public static File getHomeDir(File aBaseDir, LocalResourceLocator aLocator) {
        return new File(aBaseDir, String.valueOf(aLocator.getID()));
    }

    public static File getFile(File aBaseDir, LocalResourceLocator aLocator) {
        return new File(getHomeDir(aBaseDir, aLocator), aLocator.getFileName());
    }
}
