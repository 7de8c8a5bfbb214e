package com.welreren.oms.invoker.rs;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.rs.production.RSProductionBundleQuery;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link BundleFetcher} implementation that uses the API's fetch endpoint
 * to retrieve instances of the {@link Bundle} entities. It is similar to the
 * {@link HttpBundleFetcher}, with the only difference being that it is caching
 * bundle metadata retrieved from the eOMS Production web service.
 */
public class CachingBundleFetcher extends HttpBundleFetcher {
  /**
   * Has its own log category, separate from the one in HttpBundleFetcher, and is returned by
   * getLog.
   */
  private static final Log log = LogFactory.getLog("eoms.invoker.rs.bundle-fetcher-cache");

  private final BundleMetadataCache metadataCache;

  /**
   * Create a CachingBundleFetcher with the given parameters.
   *
   * @param aMetadataCache Cache where all bundle metadata is stored.
   * @param aID The CachingBundleFetcher's ID.
   * @param aHttpClientBuilderFactory The HttpClient builder factory.
   * @param aServiceUri URI of the eOMS Production server
   * @param aUser Username of the account to use for connectivity
   * @param aPassword User's password
   * @param aFailOnConcurrentCacheUpdate -  If this is true, the fetcher will throw an exception
   *        when multiple threads or processes try to fetch and cache the same bundle.
   * @param aProductionBundleQuery - The Default Production Bundle Query
   */
  public CachingBundleFetcher(@NotNull final BundleMetadataCache aMetadataCache,
                              @Nullable final String aID,
                              @NotNull final HttpClientBuilderFactory aHttpClientBuilderFactory,
                              @NotNull final URI aServiceUri,
                              @NotNull final String aUser,
                              @NotNull final String aPassword,
                              boolean aFailOnConcurrentCacheUpdate,
                              @NotNull final RSProductionBundleQuery aProductionBundleQuery) {
    super(
        aID,
        aHttpClientBuilderFactory,
        aServiceUri,
        aUser,
        aPassword,
        aFailOnConcurrentCacheUpdate,
        aProductionBundleQuery
    );
    this.metadataCache = aMetadataCache;
  }

  /**
   * Query the metadata for a {@link Bundle} and store it in the {@link BundleMetadataCache}.
   * If the metadata cannot be retrieved for any reason other than a 404 response,
   * this method falls back to cache.
   *
   * @param aBundleQuery - Bundle Query instance
   * @throws BundleFetcherException - HTTP error codes from the Production server
   *          (no bundle matched)
   *
   * @return The metadata of a bundle fetch operation. This is usually the content of the
   *         response to fetch with return only_metadata.
   */
  @Override
  @NotNull
  <Q extends BundleQuery<M, ?>, M extends Bundle>
  M fetchMetadata(@NotNull final Q aBundleQuery)
      throws BundleFetcherException {
    M result;

    try {
      // Try and cache the response
      result = super.fetchMetadata(aBundleQuery);
      // A failure while writing the cache is logged, and the metadata just fetched is still
      // returned.
      try {
        this.metadataCache.write(aBundleQuery, result);
      } catch (BundleFetcherException writeError) {
        getLog().warn("Could not write bundle metadata to the cache", writeError);
      }
    } catch (BundleFetcherException e) {
      // A 404 means no bundle matched, so it is never answered from the cache. Any other error
      // falls back to a cached entry that has not expired.
      result = e.getHttpCode() == 404
          ? null
          : this.metadataCache.read(aBundleQuery);

      // With no usable cache entry, the original fetch error is rethrown. An exception thrown by
      // the cache read itself propagates instead.
      if (result == null) {
        throw e;
      }
    }
    return result;
  }

  @Override
  @NotNull
  protected Log getLog() {
    return log;
  }
}
