/*
 * Describes one binary bundle returned by the service. Its id, binary API version and supported
 * runtime environments are fixed at construction, while the command and its arguments can be
 * replaced through setters. RSProductionBundleEnvironmentDescriptor.buildCommandLine joins getCmd
 * and getArgs into a command line.
 */
package com.welreren.oms.invoker.rs.bin;

import com.welreren.oms.invoker.rs.RSEntityId;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RSBinaryBundle implements RSEntityId {
    @NotNull
    private final String id;
    @NotNull
    private final String binaryApiVersion;
    @NotNull
    private final Set<String> supportedRuntimeEnvironments;
    @NotNull
    private String command;
    @NotNull
    private String arguments;

    @SuppressWarnings("unused")
    public RSBinaryBundle( @NotNull String aId,
                           @NotNull String aBinaryApiVersion,
                           @NotNull String aCommand,
                           @NotNull String aArguments,
                           @NotNull Set<String> aSupportedRuntimeEnvironments )
    {
        id = aId;
        binaryApiVersion = aBinaryApiVersion;
        command = aCommand;
        arguments = aArguments;
        // The set is stored by reference, so the getter returns this same instance and any change
        // a caller makes to it shows through the bundle.
        supportedRuntimeEnvironments = aSupportedRuntimeEnvironments;
    }

    @Override
    @NotNull
    public String getID() {
        // Serves as the entity id required by RSEntityId.
        return id;
    }

    @NotNull
    public String getBinaryApiVersion() {
        return binaryApiVersion;
    }

    @NotNull
    public Set<String> getSupportedRuntimeEnvironments() {
        return supportedRuntimeEnvironments;
    }

    @NotNull
    public String getCmd() {
        return command;
    }

    @SuppressWarnings("unused")
    public void setCmd( @NotNull String aCmd ) {
        command = aCmd;
    }

    @NotNull
    public String getArgs() {
        return arguments;
    }

    @SuppressWarnings("unused")
    public void setArgs( @NotNull String aArgs ) {
        arguments = aArgs;
    }
}
