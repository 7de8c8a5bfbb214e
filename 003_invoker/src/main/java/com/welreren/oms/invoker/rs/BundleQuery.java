package com.welreren.oms.invoker.rs;

import java.net.URI;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public abstract class BundleQuery<M extends Bundle, R extends BundleFetchResult<M>> {
  @NotNull
  protected abstract R createResult(@NotNull final M aBundle,
                                    @NotNull final Path aDestination,
                                    boolean aCacheHit);

  @NotNull
  protected abstract String getQueryString();

  @NotNull
  protected abstract URI getEndpoint();

  /**
   * Used as the cache file key, so two queries that must not share cached metadata need different
   * keys.
   */
  @NotNull
  protected abstract String getUniqueKey();

  @NotNull
  public final URI getEndpointForQuery(@NotNull final URI aServiceURI) {
    // The query string is appended to the endpoint text as is, so it must bring its own separator
    // such as '?'. The result is then resolved against the service URI.
    return aServiceURI.resolve(getEndpoint() + this.getQueryString());
  }

  @NotNull
  public final URI getEndpointForID(@NotNull final URI aServiceURI,
                                    @NotNull final String aID) {
    return aServiceURI.resolve(getEndpoint()).resolve(aID);
  }

  /**
   * Query the metadata for a {@link Bundle}.
   *
   * @param aServiceURI - URI of the eOMS Production server
   * @param aBundleResolver - Resolver used to retrieve the response of an endpoint
   * @return  The metadata of a bundle fetch operation. This is the {@link Bundle}
   *          object derived from the response of a bundle fetch with return only_metadata.
   * @throws BundleFetcherException - HTTP error codes from the Production server
   *          (no bundle matched)
   */
  @NotNull
  public abstract M getMetadata(@NotNull final URI aServiceURI,
                                @NotNull final BundleResolver aBundleResolver)
      throws BundleFetcherException;

  @NotNull
  public abstract Class<M> getBundleClass();

  @FunctionalInterface
  public interface BundleResolver {
    @NotNull
    <R> R getBundle(@NotNull URI aEndpoint, @NotNull Class<R> aResultClass)
        throws BundleFetcherException;
  }
}
