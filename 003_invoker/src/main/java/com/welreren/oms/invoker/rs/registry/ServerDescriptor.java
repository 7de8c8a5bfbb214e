/*
 * Describes one server's connection settings: ID, URI, credentials, connection limit, timeout, SSL
 * string and whether a concurrent fetch should fail. Every field is final. The shorter constructor
 * fixes the ID to DEFAULT and turns a millisecond string into a Duration before delegating to the
 * full constructor. equals and hashCode both use all eight fields, so two descriptors built from
 * identical settings are interchangeable as map keys.
 */
package com.welreren.oms.invoker.rs.registry;

import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Descriptor of specific RS node (server)
 */
public class ServerDescriptor
{
    /**
     * The ID the shorter constructor assigns to every descriptor it builds.
     */
    public static final String DEFAULT = "default";
    private final String id;
    private final URI uri;
    private final String user; //Server authorization username
    private final String password; //Server authorization password
    private final int maxConnections; //-1 if not specified
    /**
     * Null when no timeout was given.
     */
    private final Duration timeout;
    /**
     * The deserializer stores "" when the JSON entry has no ssl member.
     */
    private final String ssl;
    private final boolean failOnConcurrentFetch; //true if a concurrent fetch should fail


//=====================================================================================================================
    /** For default server. See also {@link #DEFAULT} */
    public ServerDescriptor(@NotNull final URI aURI,
                            @NotNull final String aUser,
                            @NotNull final String aPassword,
                            final int aMaxConnections,
                            @Nullable final String aTimeoutMs,
                            @NotNull final String aSSL,
                            final boolean aFailOnConcurrentFetch)
    {
        // The timeout string is converted first. For example, "2500" becomes 2.5 seconds, null or
        // blank becomes null, and non-numeric text throws NumberFormatException.
        this(DEFAULT, aURI, aUser, aPassword, aMaxConnections, getDuration(aTimeoutMs), aSSL, aFailOnConcurrentFetch);
    }

    public ServerDescriptor(@NotNull final String aID,
                            @NotNull final URI aURI,
                            @NotNull final String aUser,
                            @NotNull final String aPassword,
                            final int aMaxConnections,
                            @Nullable final Duration aTimeout,
                            @NotNull final String aSSL,
                            final boolean aFailOnConcurrentFetch)
    {
        id = aID;
        uri = aURI;
        user = aUser;
        password = aPassword;
        maxConnections = aMaxConnections;
        timeout = aTimeout;
        ssl = aSSL;
        failOnConcurrentFetch = aFailOnConcurrentFetch;
    }
//=====================================================================================================================

    @NotNull
    public String getID() { return id; }

    @Override
    public boolean equals(final Object aO)
    {
        if (this == aO) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // ServerDescriptor.
        if (aO == null || getClass() != aO.getClass()) return false;
        final ServerDescriptor that = (ServerDescriptor)aO;
        if (maxConnections != that.maxConnections) return false;
        if (failOnConcurrentFetch != that.failOnConcurrentFetch) return false;
        if (!id.equals(that.id)) return false;
        if (!uri.equals(that.uri)) return false;
        if (!user.equals(that.user)) return false;
        if (!password.equals(that.password)) return false;
        // Timeout is compared with Objects.equals because it may be null. The other reference
        // fields are compared with equals directly, relying on them being non-null.
        if (!Objects.equals(timeout, that.timeout)) return false;
        return ssl.equals(that.ssl);
    }

    /**
     * Uses the same eight fields as equals, combined with the usual multiply-by-31 scheme, so
     * equal descriptors get equal hash codes.
     */
    @Override
    public int hashCode()
    {
        int result = id.hashCode();
        result = 31 * result + uri.hashCode();
        result = 31 * result + user.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + maxConnections;
        // A null timeout contributes 0, matching equals, which treats two null timeouts as equal.
        result = 31 * result + (timeout != null ? timeout.hashCode() : 0);
        result = 31 * result + ssl.hashCode();
        result = 31 * result + (failOnConcurrentFetch ? 1 : 0);
        return result;
    }

    @NotNull
    public URI getURI() { return uri; }

    /** Server authorization username */
    @NotNull
    public String getUser() { return user; }

    /** Server authorization password */
    @NotNull
    public String getPassword() { return password; }

    /**
     * Returns "" when no SSL setting was supplied by the deserializer.
     */
    @NotNull
    public String getSSL() { return ssl; }

    /** Maximum connections count; -1 if not specified */
    public int getMaxConnections() { return maxConnections; }

    /**
     * Null means no timeout was configured.
     */
    @Nullable
    public Duration getTimeout() { return timeout; }

    public boolean getFailOnConcurrentFetch() { return failOnConcurrentFetch; }

    /** Converts from milliseconds to duration. If null or blank, null is returned */
    private static @Nullable Duration getDuration(@Nullable final String aTimeoutMs)
    {
        // Trimming first means input such as " 500 " parses as 500 ms and whitespace-only input
        // counts as blank.
        final String timeout = aTimeoutMs == null ? "" : aTimeoutMs.trim();
        return timeout.isEmpty() ? null : Duration.of(Long.parseLong(timeout), ChronoUnit.MILLIS);
    }
}
