package com.welreren.oms.invoker.auth;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Name and credentials are both the session token. The user name is kept separately as the
 * principal.
 */
public class SessionTokenAuthentication implements Authentication {
	/**
	 * Must stay equal to SecureSimpleRequestExecutor.PROPERTY, which the client uses to send the
	 * token.
	 */
	public final static String HTTP_REQUEST_HEADER_NAME = "OMSSecurityToken";
	private static final long serialVersionUID = 1L;

	private String m_Token;
	private long m_SessionId;
	private String m_Principal;
	private Collection<? extends GrantedAuthority> authorities;

	public SessionTokenAuthentication(long aSessionId, String aToken) {
		this.m_SessionId = aSessionId;
		this.m_Token = aToken;
	}

	@Override
	public Object getCredentials() {
		return this.m_Token;
	}

	public void setPrincipal(String aPrincipal) {
		this.m_Principal = aPrincipal;
	}
	
	@Override
	public Object getPrincipal() {
		return this.m_Principal;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return this.authorities;
	}

	@Override
	public Object getDetails() {
		return null;
	}

	@Override
	public boolean isAuthenticated() {
		// Always true, whatever setAuthenticated was given. Validity is decided by the session
		// map.
		return true;
	}

	@Override
	public void setAuthenticated(boolean aIsAuthenticated) throws IllegalArgumentException {
	}

	@Override
	public String getName() {
		// Returns the token rather than the user name.
		return this.m_Token;
	}

	public void setAuthorities(Collection<? extends GrantedAuthority> aAuthorities) {
		this.authorities = aAuthorities;
	}
	
	public String getToken() {
		return this.m_Token;
	}

	public long getSessionId() {
		return this.m_SessionId;
	}
}
