package com.welreren.oms.invoker.rs;

import org.jetbrains.annotations.NotNull;

/**
 * Checked failure of a bundle fetch. Carries the HTTP status of the bundle server's answer,
 * or -1 when the failure had none.
 */
public class BundleFetcherException extends Exception {
  private final int httpCode;

  public BundleFetcherException(@NotNull String aMessage) {
    this(aMessage, -1);
  }

  public BundleFetcherException(@NotNull Throwable aThrowable) {
    super(aThrowable);
    httpCode = -1;
  }

  public BundleFetcherException(@NotNull String aMessage, int aHttpCode) {
    super(aMessage);
    httpCode = aHttpCode;
  }

  public int getHttpCode() {
    return httpCode;
  }
}
