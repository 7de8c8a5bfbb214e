package com.welreren.oms.invoker.rs;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Result of fetching a {@link Bundle}: its metadata, the folder holding its data, and whether
 * the data was already there.
 */
public interface BundleFetchResult<M extends Bundle> {
  @NotNull
  M getBundle();

  @NotNull
  Path getBundleDir();

  boolean isCacheHit();
}
