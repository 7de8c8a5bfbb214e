/*
 * Describes one environment entry of a production bundle: a name, version and platform, plus
 * parameters and a command line that start empty and are filled in later. buildCommandLine derives
 * the command line from an RSBinaryBundle. select picks the entry whose platform matches the
 * running operating system.
 */
package com.welreren.oms.invoker.rs.production;

import com.welreren.oms.invoker.rs.bin.RSBinaryBundle;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RSProductionBundleEnvironmentDescriptor {
    @NotNull
    private final String name;
    @NotNull
    private final String version;
    @NotNull
    private final String platform;
    @NotNull
    private String params;
    /**
     * Transient, so Java serialization and Gson's default reflective mapping skip it; it holds a
     * real value only after buildCommandLine or setCommandLine runs.
     */
    @NotNull
    private transient String commandLine;

    public RSProductionBundleEnvironmentDescriptor( @NotNull String aName,
                                                    @NotNull String aVersion,
                                                    @NotNull String aPlatform )
    {
        name = aName;
        version = aVersion;
        platform = aPlatform;
        params = "";
        commandLine = "";
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    @NotNull
    public String getPlatform() {
        return platform;
    }

    @NotNull
    public String getParams() {
        return params;
    }

    public void setParams( @NotNull String aParams ) {
        params = aParams;
    }

    @NotNull
    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine( @NotNull String aCommandLine ) {
        commandLine = aCommandLine;
    }

    public void buildCommandLine( @NotNull RSBinaryBundle aBundle ) {
        StringBuilder sb = new StringBuilder();
        sb.append( aBundle.getCmd() );
        // The space is added only when there are arguments: command "run" with arguments "-v"
        // gives "run -v", and with empty arguments just "run".
        if( aBundle.getArgs() != null && aBundle.getArgs().length() > 0 ) {
            sb.append( " " ).append( aBundle.getArgs() );
        }
        setCommandLine( sb.toString() );
    }

    @Override
    @NotNull
    public String toString() {
        return String.format( "name[%s] version[%s] platform[%s]", name, version, platform );
    }

    @Nullable
    public static RSProductionBundleEnvironmentDescriptor select(
            @NotNull List<RSProductionBundleEnvironmentDescriptor> aDescriptors )
    {
        // Matching is a case-insensitive prefix test against os.name, and the first match in list
        // order wins. On "Windows 10" a descriptor with platform "Win" matches, while one with
        // "Linux" does not.
        String platform = System.getProperty( "os.name" ).toLowerCase();
        for( RSProductionBundleEnvironmentDescriptor next: aDescriptors ) {
            if( platform.startsWith( next.getPlatform().toLowerCase() ) ) {
                return next;
            }
        }
        // Null when no descriptor matches, which includes an empty list.
        return null;
    }
}
