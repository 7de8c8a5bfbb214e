package com.welreren.oms.invoker.auth;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * Logs a user in with name and password, giving a session, and ends that session again.
 */
public interface AuthenticationService {
    SessionTokenAuthentication authenticate(UsernamePasswordAuthenticationToken aToken) throws AuthenticationException;

    void unauthenticate(SessionTokenAuthentication aToken) throws AuthenticationException;
}
