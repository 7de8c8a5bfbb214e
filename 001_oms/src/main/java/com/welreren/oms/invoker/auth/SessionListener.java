package com.welreren.oms.invoker.auth;

/**
 * Session listener used to notify potentially remote components about
 * lifecycle of session. So that client side could for example decide when to
 * reload application code, or when to stop periodic services.
 */
public interface SessionListener {
}
