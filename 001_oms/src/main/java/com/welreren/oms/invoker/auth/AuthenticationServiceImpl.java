package com.welreren.oms.invoker.auth;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

public class AuthenticationServiceImpl implements AuthenticationService {
    private LoginAuthenticationProvider m_LoginProvider;
    private SessionService m_SessionService;

    @Override
    public SessionTokenAuthentication authenticate(UsernamePasswordAuthenticationToken aToken) throws AuthenticationException {
        // The cast holds because LoginAuthenticationProvider returns a session from
        // createSuccessAuthentication.
        return (SessionTokenAuthentication) m_LoginProvider.authenticate(aToken);
    }

    @Override
    public void unauthenticate(SessionTokenAuthentication aToken) throws AuthenticationException {
        // Removes the session by its token; later lookups of that token find nothing.
        m_SessionService.unregisterSession(aToken);
    }

    public void setLoginProvider(LoginAuthenticationProvider aLoginProvider) {
        m_LoginProvider = aLoginProvider;
    }

    public void setSessionService(SessionServiceImpl aSessionService) {
        m_SessionService = aSessionService;
    }

}
