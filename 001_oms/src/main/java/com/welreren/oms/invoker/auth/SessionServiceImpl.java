package com.welreren.oms.invoker.auth;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class SessionServiceImpl implements SessionService {
    private final AtomicLong sessionCounter = new AtomicLong(0);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keyed by the token string, which is also what getCredentials returns, so lookups and
     * removals use the same key.
     */
    private Map<Object, SessionTokenAuthentication> sessions = new ConcurrentHashMap<Object, SessionTokenAuthentication>();
    private long sessionTimeout;

    @Override
    public void unregisterSession(Authentication aAuthentication) {
        this.sessions.remove(aAuthentication.getCredentials());
    }

    public SessionTokenAuthentication createSession(String aUserName, Collection<? extends GrantedAuthority> authorities) {
        // The id is sequential from 0 and is only carried on the authentication. Lookups never use
        // it.
        long id = this.sessionCounter.getAndIncrement();
        // the token must not be guessable, so it is drawn from a secure random source
        String token = "SESSION-"
                + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        SessionTokenAuthentication authentication = new SessionTokenAuthentication(id, token);
        // Has no effect on SessionTokenAuthentication, which always reports authenticated.
        authentication.setAuthenticated(true);
        authentication.setAuthorities(authorities);
        authentication.setPrincipal(aUserName);
        this.sessions.put(token, authentication);
        return authentication;
    }

    @Override
    public SessionTokenAuthentication findSession(String token) {
        return this.sessions.get(token);
    }

    public boolean isSessionValid(Authentication aAuthentication) {
        return this.sessions.containsKey(aAuthentication.getCredentials());
    }

    public void setSessionTimeout(long aSessionTimeout) {
        this.sessionTimeout = aSessionTimeout;
    }

    public void addSessionListener(SessionListener aListener) {
        // @TODO write user listeners to support potential request for reload or
        // kill user-sessions
    }

    public void removeSessionListener(SessionListener aListener) {
        // @TODO write user listeners to support potential request for reload or
        // kill user-sessions
    }

}
