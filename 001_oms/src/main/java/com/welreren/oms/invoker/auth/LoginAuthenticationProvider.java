package com.welreren.oms.invoker.auth;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Authenticates username/password tokens and, on success, creates a session
 * through the session service.
 */
public class LoginAuthenticationProvider extends DaoAuthenticationProvider {
    private SessionServiceImpl sessionService;

    @Override
    public boolean supports(Class aAuthenticationClass) {
        // Only this exact class is accepted. Subclasses of UsernamePasswordAuthenticationToken are
        // not.
        return aAuthenticationClass.equals(UsernamePasswordAuthenticationToken.class);
    }

    @Override
    protected Authentication createSuccessAuthentication(Object aPrincipal, Authentication aAuthentication, UserDetails aUserDetails) {
        // The default success token is replaced by a new registered session. Every successful
        // login therefore adds a session entry.
        return this.sessionService.createSession(aUserDetails.getUsername(), aUserDetails.getAuthorities());
    }

    public void setSessionService(SessionServiceImpl aSessionService) {
        sessionService = aSessionService;
    }
}
