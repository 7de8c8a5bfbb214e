package com.welreren.oms.invoker.rs;

import com.welreren.oms.invoker.rs.production.RSProductionBundleFetchResult;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches bundles from a bundle server into a folder: the fetcher's own production bundle query,
 * or any {@link BundleQuery}.
 */
public interface BundleFetcher extends AutoCloseable {
  @NotNull
  RSProductionBundleFetchResult fetchBundle(@NotNull Path aDestination,
                                            @NotNull InterruptController aInterruptController)
      throws BundleFetcherException, IOException;

  @NotNull
  <Q extends BundleQuery<M, R>, M extends Bundle, R extends BundleFetchResult<M>> R fetchBundle(
      @NotNull Path aDestination,
      @NotNull Q aBundleQuery,
      @NotNull InterruptController aInterruptController)
      throws BundleFetcherException, IOException;

  @Override
  void close();
}
