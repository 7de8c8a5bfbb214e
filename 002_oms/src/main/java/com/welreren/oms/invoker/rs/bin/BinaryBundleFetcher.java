/*
 * Looks up binary bundles on a REST service by name, version and platform, then has the inherited
 * fetch machinery download the chosen one. fetchRecentBinaryBundle builds the query URI in getUri
 * and runs a GET through the inherited execute, which yields an RSBinaryBundle array. It takes the
 * last entry and passes it to the inherited fetch, which builds the result through the
 * RSBinaryBundleFetchResult constructor. createGson supplies the custom bundle deserializer and
 * getLog this class's logger.
 */
package com.welreren.oms.invoker.rs.bin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.rs.AbstractBundleFetcher;
import com.welreren.oms.invoker.rs.InterruptController;
import com.welreren.oms.invoker.service.rest.json.RSBinaryBundleDeserializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.jetbrains.annotations.NotNull;

public class BinaryBundleFetcher extends AbstractBundleFetcher {
    private final static Log log = LogFactory.getLog( "eoms.invoker.rs.bin.binary-bundle-fetcher" );

    @SuppressWarnings("SameParameterValue")
    public BinaryBundleFetcher(
            @NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
            @NotNull URI aServiceUri,
            @NotNull String aUser,
            @NotNull String aPassword,
            boolean aFailOnConcurrentCacheUpdate )
    {
        super( aHttpClientBuilderFactory, aServiceUri, aUser, aPassword, aFailOnConcurrentCacheUpdate );
    }

    @NotNull
    public RSBinaryBundleFetchResult fetchRecentBinaryBundle( @NotNull Path aDestination,
                                                              @NotNull RSBinaryBundleQuery aQuery )
            throws BundleFetcherException, IOException
    {
        // Convenience overload that delegates with a controller lambda that always returns false.
        return fetchRecentBinaryBundle( aDestination, aQuery, () -> false );
    }

    @NotNull
    public RSBinaryBundleFetchResult fetchRecentBinaryBundle( @NotNull Path aDestination,
                                                              @NotNull RSBinaryBundleQuery aQuery,
                                                              @NotNull InterruptController aInterruptController )
            throws BundleFetcherException, IOException
    {
        RSBinaryBundle[] bundles = execute( new HttpGet( getUri( aQuery ) ), RSBinaryBundle[].class );
        // An empty array is treated as a failure, not an empty result; the message rebuilds the
        // same URI so it names the exact query that found nothing.
        if( bundles.length == 0 ) {
            throw new BundleFetcherException( "No binary bundle matches the query: " + getUri( aQuery ) );
        }
        // use the latest item
        RSBinaryBundle bundle = bundles[ bundles.length - 1 ];
        // RSBinaryBundleFetchResult::new fits the factory because its constructor takes the
        // bundle, the directory and the cache-hit flag, in that order.
        return fetch( bundle, aDestination, aInterruptController, RSBinaryBundleFetchResult::new );
    }

    private URI getUri( @NotNull RSBinaryBundleQuery aQuery ) {
        // Each value is form-encoded, so name "my tool", version "1.0" and platform "linux" give
        // <service>?name=my+tool&version=1.0&platform=linux.
        try {
            return new URI(
                String.format( "%s?name=%s&version=%s&platform=%s",
                        serviceUri,
                        URLEncoder.encode( aQuery.getName(), StandardCharsets.UTF_8.name() ),
                        URLEncoder.encode( aQuery.getVersion(), StandardCharsets.UTF_8.name() ),
                        URLEncoder.encode( aQuery.getPlatform(), StandardCharsets.UTF_8.name() ) )
            );
        } catch( UnsupportedEncodingException | URISyntaxException e ) {
            // Both checked exceptions are rethrown unchecked, so a malformed service URI reaches
            // callers as a RuntimeException rather than a BundleFetcherException.
            throw new RuntimeException( e );
        }
    }

    @Override
    @NotNull
    protected Gson createGson() {
        GsonBuilder gson = new GsonBuilder();
        // Without this registration Gson would map RSBinaryBundle reflectively instead of through
        // RSBinaryBundleDeserializer.
        gson.registerTypeAdapter( RSBinaryBundle.class, new RSBinaryBundleDeserializer() );
        return gson.create();
    }

    @Override
    @NotNull
    protected Log getLog() {
        return log;
    }
}
