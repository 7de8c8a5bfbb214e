/*
 * Resolves a production bundle on a REST service, either by contract or by link name, and has the
 * inherited fetch machinery download it. Each lookup form-encodes its key into a single query
 * parameter and runs a GET through the inherited execute, expecting one RSProductionBundle. It
 * then passes that bundle to fetch with a lambda that records the key in the
 * ProductionBundleFetchResult. createGson supplies deserializers for the bundle and its
 * environment descriptors, and getLog supplies the logger.
 */
package com.welreren.oms.invoker.rs.production;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.rs.AbstractBundleFetcher;
import com.welreren.oms.invoker.rs.InterruptController;
import com.welreren.oms.invoker.rs.bin.BundleFetcherException;
import com.welreren.oms.invoker.service.rest.json.RSProductionBundleDeserializer;
import com.welreren.oms.invoker.service.rest.json.RSProductionBundleEnvironmentDescriptorDeserializer;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.jetbrains.annotations.NotNull;

public class ProductionBundleFetcher extends AbstractBundleFetcher {
    private final static Log log = LogFactory.getLog( "eoms.invoker.rs.production.production-bundle-fetcher" );

    @SuppressWarnings("SameParameterValue")
    public ProductionBundleFetcher( @NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
                                    @NotNull URI aServiceUri,
                                    @NotNull String aUser,
                                    @NotNull String aPassword,
                                    boolean aFailOnConcurrentCacheUpdate )
    {
        super( aHttpClientBuilderFactory, aServiceUri, aUser, aPassword, aFailOnConcurrentCacheUpdate );
    }

    @NotNull
    public ProductionBundleFetchResult fetchProductionBundleByDocxworldContract( @NotNull Path aDestination,
                                                                                @NotNull String aContract,
                                                                                @NotNull InterruptController aInterruptController )
            throws IOException, BundleFetcherException
    {
        // Unlike the binary lookup, the response is read as one object rather than an array, and
        // no empty check follows. URLEncoder's UnsupportedEncodingException is an IOException, so
        // here it leaves through the declared throws clause instead of being wrapped. A contract
        // "C 1" is sent as ?contract=C+1.
        RSProductionBundle productionBundle = execute(
                new HttpGet( String.format( "%s?contract=%s",
                        serviceUri,
                        URLEncoder.encode( aContract, StandardCharsets.UTF_8.name() ) ) ),
                RSProductionBundle.class );
        // The lambda fills the contract slot and leaves the link name null, so the result
        // remembers which key located the bundle.
        return fetch( productionBundle, aDestination, aInterruptController,
                ( b, d, c ) -> new ProductionBundleFetchResult( b, d, aContract, null, c ) );
    }

    @NotNull
    public ProductionBundleFetchResult fetchProductionBundleByLinkName( @NotNull Path aDestination,
                                                                        @NotNull String aLinkName,
                                                                        @NotNull InterruptController aInterruptController )
            throws IOException, BundleFetcherException
    {
        // Same flow as the contract lookup, with the key sent as the link parameter.
        RSProductionBundle productionBundle = execute(
                new HttpGet( String.format( "%s?link=%s",
                        serviceUri,
                        URLEncoder.encode( aLinkName, StandardCharsets.UTF_8.name() ) ) ),
                RSProductionBundle.class );
        // Mirror of the contract case: link name set, contract null.
        return fetch( productionBundle, aDestination, aInterruptController,
                ( b, d, c ) -> new ProductionBundleFetchResult( b, d, null, aLinkName, c ) );
    }

    @Override
    @NotNull
    protected Gson createGson() {
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter( RSProductionBundle.class, new RSProductionBundleDeserializer() );
        // Registered separately so that whenever this Gson reads an
        // RSProductionBundleEnvironmentDescriptor it uses this deserializer rather than
        // reflection.
        gson.registerTypeAdapter( RSProductionBundleEnvironmentDescriptor.class, new RSProductionBundleEnvironmentDescriptorDeserializer() );
        return gson.create();
    }

    @Override
    @NotNull
    protected Log getLog() {
        return log;
    }
}
