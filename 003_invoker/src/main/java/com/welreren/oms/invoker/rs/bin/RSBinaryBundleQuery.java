/*
 * Describes a binary bundle lookup by name, version and platform. getMetadata asks the
 * BundleResolver to fetch the URI built by getEndpointForQuery as an RSBinaryBundle array and
 * picks one element from it. createResult then pairs the chosen metadata with its local directory
 * and cache-hit flag in an RSBinaryBundleFetchResult. The relative ENDPOINT, the encoded query
 * string and getUniqueKey are supplied to BundleQuery through the overrides. toString names the
 * three values in the not-found error message.
 */
package com.welreren.oms.invoker.rs.bin;

import com.welreren.oms.invoker.rs.BundleFetcherException;
import com.welreren.oms.invoker.rs.BundleQuery;
import com.welreren.oms.util.Strings;

import java.net.URI;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Query model class for fetching binary bundle metadata
 */
public class RSBinaryBundleQuery extends BundleQuery<RSBinaryBundle, RSBinaryBundleFetchResult>
{
    /**
     * A relative URI with no leading slash and a trailing slash, so it carries no host of its own.
     */
    private static final URI ENDPOINT = URI.create("binary/bundle/");
    /** Binary bundle name */
    private final String name;
    /** Binary bundle version */
    private final String version;
    /** Target platform */
    private final String platform;


//=====================================================================================================================
    public RSBinaryBundleQuery(@NotNull final String aName,
                               @NotNull final String aVersion,
                               @NotNull final String aPlatform)
    {
        name = aName;
        version = aVersion;
        // All three values feed getQueryString, getUniqueKey and toString, so they cannot change
        // after construction.
        platform = aPlatform;
    }
//=====================================================================================================================

    @Override @NotNull
    public Class<RSBinaryBundle> getBundleClass() { return RSBinaryBundle.class; }


    @Override
    public String toString()
    {
        // Gives the readable form used in the BundleFetcherException message when no bundle
        // matches, e.g. "name[tool] version[1.2] platform[linux]".
        return "name[" + name + "] version[" + version + "] platform[" + platform + "]";
    }

    /** Resolves all matching bundles and returns the last one */
    @Override @NotNull //============ Resolve Method ============================================================================================
    public RSBinaryBundle getMetadata(@NotNull final URI aServiceURI,
                               @NotNull final BundleResolver aResolver)
        throws BundleFetcherException
    {
        // The endpoint answers with an array of matches, and the last element is taken in the
        // order delivered. An empty array throws BundleFetcherException.
        RSBinaryBundle[] bundles = aResolver.getBundle(getEndpointForQuery(aServiceURI), RSBinaryBundle[].class);
        // Passes 404, the HTTP not-found status, as the second argument of the exception,
        // alongside the text from toString.
        if (bundles.length == 0)
            throw new BundleFetcherException("No binary bundle found for " + this, 404);
        return bundles[bundles.length - 1];
    }
//=====================================================================================================================

    @Override
    protected @NotNull RSBinaryBundleFetchResult createResult(@NotNull final RSBinaryBundle aMetadata,
                                                              @NotNull final Path aDestination,
                                                              final boolean aIsCacheHit)
    {
        // The metadata, the destination directory and the cache flag are passed unchanged into the
        // result object.
        return new RSBinaryBundleFetchResult(aMetadata, aDestination, aIsCacheHit);
    }

    @Override @NotNull //=========================== Query ==================================================================================
    public String getQueryString()
    {
        // Each of the three values goes through Strings.urlEncode on its own before filling its
        // slot. For plain values such as tool, 1.2 and linux the result is
        // "?name=tool&version=1.2&platform=linux".
        return String.format("?name=%s&version=%s&platform=%s", Strings.urlEncode(name),
                                                                Strings.urlEncode(version),
                                                                Strings.urlEncode(platform));
    }
//=====================================================================================================================

    @Override @NotNull
    public URI getEndpoint() { return ENDPOINT; }

    /**
     * Joins the three values with hyphens inside "binary [...]", e.g. "binary [tool-1.2-linux]".
     * The "binary" prefix keeps these keys apart from the "docxworld" and "link" keys of
     * production queries.
     */
    @Override @NotNull
    protected String getUniqueKey() { return "binary [" + name + "-" + version + "-" + platform + "]"; }
}
