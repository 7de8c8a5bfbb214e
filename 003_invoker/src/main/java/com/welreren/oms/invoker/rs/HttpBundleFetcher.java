package com.welreren.oms.invoker.rs;

import com.google.gson.GsonBuilder;
import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.rs.production.RSProductionBundleFetchResult;
import com.welreren.oms.invoker.rs.production.RSProductionBundleQuery;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link BundleFetcher} implementation that uses the API's fetch endpoint
 * to retrieve instances of the {@link Bundle} entities.
 */
public class HttpBundleFetcher extends AbstractBundleFetcher implements BundleFetcher {
  private static final Log log = LogFactory.getLog("eoms.invoker.rs.bundle-fetcher");

  @Nullable
  private final String id;
  @NotNull
  private final RSProductionBundleQuery productionBundleQuery;

  /**
   * Create a HttpBundleFetcher with the given parameters.
   *
   * @param aID The HttpBundleFetcher's ID.
   * @param aHttpClientBuilderFactory The HttpClient builder factory.
   * @param aServiceUri URI of the eOMS Production server
   * @param aUser Username of the account to use for connectivity
   * @param aPassword User's password
   * @param aFailOnConcurrentCacheUpdate -  If this is true, the fetcher will throw an exception
   *        when multiple threads or processes try to fetch and cache the same bundle.
   * @param aProductionBundleQuery - The Default Production Bundle Query
   */
  public HttpBundleFetcher(@Nullable final String aID,
                           @NotNull final HttpClientBuilderFactory aHttpClientBuilderFactory,
                           @NotNull final URI aServiceUri,
                           @NotNull final String aUser,
                           @NotNull final String aPassword,
                           boolean aFailOnConcurrentCacheUpdate,
                           @NotNull final RSProductionBundleQuery aProductionBundleQuery) {
    super(aHttpClientBuilderFactory, aServiceUri, aUser, aPassword, aFailOnConcurrentCacheUpdate);
    this.id = aID;
    this.productionBundleQuery = aProductionBundleQuery;
  }

  /**
   * Retrieve the unique ID of this bundle fetcher.
   *
   * @return Unique ID of this bundle fetcher. May be null.
   */
  @Nullable
  public String getID() {
    return this.id;
  }

  /**
   * Fetches a Bundle to a file system folder, based on the Default
   * Production Bundle Query of this BundleFetcher. <code>aDestination</code>
   * folder represents the output location of the fetched bundle. For
   * example, if <code>aDestination</code> is "<code>/tmp/</code>"
   * and the <code>fetchBundle</code> method retrieves a bundle with
   * code <code>43cb841b-8cc3-425b-9dcb-fd0b837fb31e</code>, then the
   * fetched bundle will be be put into the output located at
   * "<code>/tmp/43cb841b-8cc3-425b-9dcb-fd0b837fb31e/</code>".
   *
   * @param aDestination - Destination folder where the fetched bundle will
   *          be persisted to the file system
   * @param aInterruptController - Controller asked whether the download should be interrupted
   * @throws BundleFetcherException - HTTP error codes from the Production server
   *          (no bundle matched)
   * @throws IOException - Problems writing to the file system
   * @return The result of the bundle fetch operation.
   */
  @Override
  @NotNull
  public RSProductionBundleFetchResult fetchBundle(@NotNull final Path aDestination,
                                                   @NotNull final InterruptController aInterruptController)
      throws BundleFetcherException, IOException {
    // The cast holds only if the default query's createResult returns an
    // RSProductionBundleFetchResult. Otherwise it throws ClassCastException.
    return fetchBundle(aDestination, productionBundleQuery, aInterruptController);
  }

  @Override
  @NotNull
  public <Q extends BundleQuery<M, R>, M extends Bundle, R extends BundleFetchResult<M>> R fetchBundle(
      @NotNull final Path aDestination,
      @NotNull final Q aBundleQuery,
      @NotNull final InterruptController aInterruptController)
      throws BundleFetcherException, IOException {
    // First, fetch the metadata. This gives us the real ID of the bundle
    final M bundle = fetchMetadata(aBundleQuery);
    // The ID comes from the metadata, not from the query, and names the output folder. For
    // example, "/tmp/" gives "/tmp/<id>/".
    final String bundleId = bundle.getID();

    final Path bundleDir = aDestination.resolve(bundleId);
    // Downloads from the ID endpoint, not the query endpoint. The returned flag becomes the
    // cache-hit value of the result.
    final boolean cacheHit = this.getBundleData(aBundleQuery.getEndpointForID(getServiceUri(), bundleId),
        bundleDir, aInterruptController);
    return aBundleQuery.createResult(bundle, bundleDir, cacheHit);
  }

  /**
   * Query the metadata for a {@link Bundle}.
   *
   * @throws BundleFetcherException - HTTP error codes from the Production server
   *          (no bundle matched)
   * @return The {@link Bundle bundle metadata}
   */
  @NotNull
  <Q extends BundleQuery<M, ?>, M extends Bundle>
  M fetchMetadata(@NotNull final Q aBundleQuery)
      throws BundleFetcherException {
    // The query decides the endpoints and result types, while every request runs through this
    // fetcher's execute as an HTTP GET. CachingBundleFetcher overrides this method to add caching.
    return aBundleQuery.getMetadata(
        getServiceUri(),
        new BundleQuery.BundleResolver() {
          @Override
          @NotNull
          public <R> R getBundle(@NotNull final URI aEndpoint,
                                 @NotNull final Class<R> aResultClass)
              throws BundleFetcherException {
            return execute(new HttpGet(aEndpoint), aResultClass);
          }
        });
  }

  @Override
  @NotNull
  public GsonBuilder createGsonBuilder() {
    // Shares its Gson configuration with BundleMetadataCache, so server responses and cached JSON
    // are parsed the same way.
    return BundleFetcherFactory.createGsonBuilder();
  }

  /**
   * This default implementation of the HttpBundleFetcher does not use cache, thus its
   * implementation of this method is a no-op.
   */
  @Override
  public void close() {
  }

  @Override
  @NotNull
  protected Log getLog() {
    return log;
  }
}
