/*
 * Looks up production bundles through one of two concrete query kinds: DocxworldContract, which
 * asks by contract, and LinkName, which asks by link name. The shared getMetadata sends the URI
 * from getEndpointForQuery to the BundleResolver and expects one RSProductionBundle object back,
 * not an array as the binary query does. Each subclass keeps its source string and uses it in
 * three places. These are its query parameter, its getUniqueKey prefix, and the result factory
 * that records which lookup produced the bundle. The two subclasses widen createResult and
 * getQueryString from protected to public.
 */
package com.welreren.oms.invoker.rs.production;

import com.welreren.oms.invoker.rs.BundleFetcherException;
import com.welreren.oms.invoker.rs.BundleQuery;
import com.welreren.oms.util.Strings;

import java.net.URI;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Query model class for fetching production bundle metadata
 */
public abstract class RSProductionBundleQuery extends BundleQuery<RSProductionBundle, RSProductionBundleFetchResult>
{
    /**
     * A relative URI with a trailing slash, shared by both subclasses.
     */
    private static final URI ENDPOINT = URI.create("production/bundle/");

    @Override @NotNull //============ Resolve Method ============================================================================================
    public RSProductionBundle getMetadata(@NotNull final URI aServiceURI, @NotNull final BundleResolver aResolver)
        throws BundleFetcherException
    {
        // Returns whatever single object the resolver yields. There is no empty or not-found check
        // here, unlike the binary query's array handling.
        return aResolver.getBundle(getEndpointForQuery(aServiceURI), RSProductionBundle.class);
    }
//=====================================================================================================================

    @Override @NotNull
    public Class<RSProductionBundle> getBundleClass() { return RSProductionBundle.class; }
//=====================================================================================================================

    @Override @NotNull
    protected URI getEndpoint() { return ENDPOINT; }

    /** Result object creation API to be implemented by the specific implementation of the {@link RSProductionBundleQuery} */
    @Override
    protected abstract @NotNull RSProductionBundleFetchResult createResult(@NotNull RSProductionBundle aMetadata,
                                                                           @NotNull Path aDestination,
                                                                           boolean aIsCacheHit);

    /** Returns query string portion of the complete production bundle specification string */
    @Override @NotNull
    protected abstract String getQueryString();
//=====================================================================================================================

    /** RSProductionBundle query by docxworld contract given in {@link DocxworldContract#source} */
    public static class DocxworldContract extends RSProductionBundleQuery
    {
        /**
         * The same string supplies the contract parameter, the unique key "docxworld [source]" and
         * the contract stored in the result.
         */
        @NotNull private final String source;

    //=================================================================================================================
        public DocxworldContract(@NotNull final String aSource) { source = aSource; }
    //=================================================================================================================

        @Override
        public @NotNull RSProductionBundleFetchResult createResult(@NotNull final RSProductionBundle aBundle,
                                                                   @NotNull final Path aDestination,
                                                                   final boolean aCacheHit)
        {
            // Records source as the contract, so getDocxworldContract on the result returns it and
            // getProductionBundleLinkName returns null.
            return RSProductionBundleFetchResult.fromDocxworldContract(aBundle, aDestination, source, aCacheHit);
        }

        /**
         * Builds the single parameter "?contract=" followed by the source passed through
         * Strings.urlEncode. For a plain value abc this gives "?contract=abc".
         */
        @Override @NotNull //=========================== Query ==================================================================================
        public String getQueryString() { return "?contract=" + Strings.urlEncode(source); }
//=====================================================================================================================

        @Override @NotNull
        protected String getUniqueKey() { return "docxworld [" + source + "]"; }
    }


    /**
     *   Provides encoding of the production bundle name (linkName) into Server request string
     */
    public static class LinkName extends RSProductionBundleQuery
    {
        /**
         * Feeds the "?link=" parameter, the unique key "link [source]" and the link name stored in
         * the result. The different key prefixes keep a link and a contract with equal text apart.
         */
        @NotNull private final String source;

    //=================================================================================================================
        public LinkName(@NotNull final String aSource) { source = aSource; }
    //=================================================================================================================

        @Override @NotNull //=========================== Query ==================================================================================
        public String getQueryString() { return "?link=" + Strings.urlEncode(source); }
//=====================================================================================================================

        @Override
        public @NotNull RSProductionBundleFetchResult createResult(@NotNull final RSProductionBundle aBundle,
                                                                   @NotNull final Path aDestination,
                                                                   final boolean aCacheHit)
        {
            // Records source as the link name, so getProductionBundleLinkName on the result
            // returns it and getDocxworldContract returns null.
            return RSProductionBundleFetchResult.fromLinkName(aBundle, aDestination, source, aCacheHit);
        }

        /**
         * Gives a key such as "link [abc]".
         */
        @Override @NotNull
        protected String getUniqueKey() { return "link [" + source + "]"; }
    }
}
