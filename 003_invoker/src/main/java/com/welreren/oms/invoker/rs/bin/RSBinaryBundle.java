/*
 * Holds the metadata of one binary archive as returned by the binary bundle endpoint. The ID,
 * binary API version and supported runtime environments are fixed once built. The command and its
 * arguments can be replaced later through the setters.
 */
package com.welreren.oms.invoker.rs.bin;

import com.welreren.oms.invoker.rs.Bundle;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a REST response structure for the endpoint for fetching binary archives (binary/bundle)
 */
@SuppressWarnings("unused")
public class RSBinaryBundle implements Bundle
{
    @NotNull private final String id;
    @NotNull private final String binaryApiVersion;
    @NotNull private final Set<String> supportedRuntimeEnvironments;
    /**
     * Only command and arguments are non-final, so setCmd and setArgs can rewrite them after
     * construction while the other three fields stay as built.
     */
    @NotNull private String command;
    @NotNull private String arguments;

    @Override //=========================================================================================================
    @NotNull public String getID() { return id; }
//=====================================================================================================================

    public RSBinaryBundle(@NotNull final String aId,
                          @NotNull final String aBinaryApiVersion,
                          @NotNull final String aCommand,
                          @NotNull final String aArguments,
                          @NotNull final Set<String> aSupportedRuntimeEnvironments)
    {
        id = aId;
        binaryApiVersion = aBinaryApiVersion;
        command = aCommand;
        arguments = aArguments;
        // The set is stored as passed, not copied, so later changes made through the caller's
        // reference show up in getSupportedRuntimeEnvironments.
        supportedRuntimeEnvironments = aSupportedRuntimeEnvironments;
    }

    @NotNull
    public String getBinaryApiVersion() { return binaryApiVersion; }

    @NotNull
    public Set<String> getSupportedRuntimeEnvironments() { return supportedRuntimeEnvironments; }

    /** command to run binary archive */
    @NotNull
    public String getCmd() { return command; }
    /**
     * After this call getCmd returns aCmd in place of the value given to the constructor.
     */
    public void setCmd(@NotNull final String aCmd) { command = aCmd; }

    /** arguments for command */
    @NotNull
    public String getArgs() { return arguments; }
    /**
     * After this call getArgs returns aArgs in place of the constructor value.
     */
    public void setArgs(@NotNull final String aArgs) { arguments = aArgs; }

}
