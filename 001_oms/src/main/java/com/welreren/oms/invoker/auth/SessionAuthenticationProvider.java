package com.welreren.oms.invoker.auth;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * This provider authenticate requests coming from HTTP REST calls - on server side.
 * Differs from {@link LoginAuthenticationProvider} in a sense that user may no
 * longer provide BASIC header -- only session.
 */
public class SessionAuthenticationProvider extends DaoAuthenticationProvider {
    private SessionServiceImpl m_SessionService;

    @Override
    public Authentication authenticate(Authentication aAuthentication) throws AuthenticationException {
        // supports() accepts every class, so other token types reach this method and are rejected
        // here.
        if (!(aAuthentication instanceof SessionTokenAuthentication)) {
            throw new BadCredentialsException("invalid authentication class: " + aAuthentication.getClass());
        }
        // SessionTokenAuthentication always reports authenticated. The real check is whether its
        // token is still in the session map.
        if (!aAuthentication.isAuthenticated() || !this.m_SessionService.isSessionValid(aAuthentication)) {
            throw new CredentialsExpiredException(aAuthentication.toString());
        }
        return aAuthentication;
    }

    @Override
    public boolean supports(Class aAuthenticationClass) {
        return true; // we support any class
    }

    public void setSessionService(SessionServiceImpl aSessionService) {
        m_SessionService = aSessionService;
    }

}
