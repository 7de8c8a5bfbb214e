/*
 * Checked exception the bundle fetchers throw, built either from a message or by wrapping a cause.
 */
package com.welreren.oms.invoker.rs.bin;

import org.jetbrains.annotations.NotNull;

public class BundleFetcherException extends Exception {
    public BundleFetcherException( @NotNull String aMessage ) {
        super( aMessage );
    }

    public BundleFetcherException( @NotNull Throwable aThrowable ) {
        super( aThrowable );
    }
}
