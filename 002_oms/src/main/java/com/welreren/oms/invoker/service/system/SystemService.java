package com.welreren.oms.invoker.service.system;

public interface SystemService {
    /**
     * Returns the next id; any failure arrives as SystemServiceException.
     */
    long next() throws SystemServiceException;

    // The members below are served by the server's SystemServiceImpl only; clients such as
    // SystemServiceRest keep the defaults.

    default boolean isProcessingOnHold() {
        throw new UnsupportedOperationException();
    }

    default void setProcessingOnHold(boolean aOnHold) {
        throw new UnsupportedOperationException();
    }

    default void addListener(Listener aListener) {
        throw new UnsupportedOperationException();
    }

    default void removeListener(Listener aListener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Told of every change of the processing-on-hold flag.
     */
    interface Listener {
        void processingHoldUpdated(boolean aOnHold);
    }
}
