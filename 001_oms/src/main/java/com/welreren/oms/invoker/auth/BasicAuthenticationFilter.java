package com.welreren.oms.invoker.auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The Servlet authentication filter that performs authentication on server
 * side. Note that this is not during HTTP request transport as with
 * {@link SecureSimpleRequestExecutor}.
 * This filter tries to authenticate user if Authorization header filed is
 * set on HTTP request. Once authentication is done (wrong credentials or not),
 * filter sets up an Authentication object to SecurityContextHolder and passes
 * control to next item of filter chain. After the filter chain finished its
 * job, {@linkplain #tearDownAuth(SessionTokenAuthentication)} releases the
 * session again.
 */
public class BasicAuthenticationFilter implements Filter {
	private FilterConfig filterConfig;
	private AuthenticationService authService;

	@Override
	public void destroy() {
		this.filterConfig = null;
		this.authService = null;
	}

	@Override
	public void doFilter(ServletRequest aRequest, ServletResponse aResponse, FilterChain aChain)
	        throws IOException, ServletException {
		// TODO check that this is HTTP request after all
		HttpServletRequest httpRequest = (HttpServletRequest) aRequest;
		// Looked up from the web application context on the first request, then cached. init and
		// destroy reset it to null.
		if (this.authService == null) {
			WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(this.filterConfig
			        .getServletContext());
			this.authService = (AuthenticationService) ctx.getBean("authenticationService");
		}
		// The session created for Basic credentials is released in finally, so it lasts only for
		// this one request.
		SessionTokenAuthentication token = setUpAuth(getAuthToken(httpRequest));
		try {
			aChain.doFilter(aRequest, aResponse);
		} finally {
			tearDownAuth(token);
			// The thread goes back to the pool: the next request must not run as this user.
			SecurityContextHolder.clearContext();
		}
	}

	private SessionTokenAuthentication setUpAuth(UsernamePasswordAuthenticationToken aToken) {
		SessionTokenAuthentication auth = null;
		// Without an Authorization header, the security context is left exactly as it was.
		if ((aToken != null) && (this.authService != null)) {
			try {
				auth = this.authService.authenticate(aToken);
			} catch (BadCredentialsException e) {
				// Only bad credentials are turned into null. Other AuthenticationExceptions
				// propagate out of doFilter.
				auth = null;
			}
			if (auth != null) {
				// we successfully authenticated - put that into security
				// context
				SecurityContext ctx = SecurityContextHolder.createEmptyContext();
				ctx.setAuthentication(auth);
				SecurityContextHolder.setContext(ctx);
			} else {
				// we failed authentication, e.g. username or password didn't match
				SecurityContextHolder.clearContext();
			}
		}
		return auth;
	}

	private void tearDownAuth(SessionTokenAuthentication aToken) {
		// if authentication context was filled during authentication and
		// authService was known -
		// let authentication service know that this token is not relevant
		// anymore
		if ((aToken != null) && (this.authService != null)) {
			this.authService.unauthenticate(aToken);
		}
	}

	private UsernamePasswordAuthenticationToken getAuthToken(HttpServletRequest aRequest) {
		String authHeader = aRequest.getHeader("Authorization");
		if (authHeader != null) {
			StringTokenizer st = new StringTokenizer(authHeader);
			byte[] tokenBytes = null;
			// The scheme name matches case-insensitively. If several "Basic" pairs appear, the
			// last one wins.
			while (st.hasMoreTokens()) {
				String basic = st.nextToken();
				if (basic.equalsIgnoreCase("Basic") && st.hasMoreTokens()) {
					tokenBytes = st.nextToken().getBytes();
				}
			}
			if (tokenBytes == null) {
				return null;
			}
			String credentials;
			try {
				credentials = new String(Base64.decodeBase64(tokenBytes), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// this we can't handle
				return null;
			}
			// Splits at the first colon, so the password may contain colons. Both parts are
			// trimmed, e.g. "bob: a:b " gives user "bob" and password "a:b".
			int p = credentials.indexOf(":");
			if (p == -1) {
				// looks like something wrong with extracted credentials data
				return null;
			}
			return new UsernamePasswordAuthenticationToken(credentials.substring(0, p).trim(), credentials
			        .substring(p + 1).trim());
		}
		return null;
	}

	@Override
	public void init(FilterConfig aConfig) throws ServletException {
		this.filterConfig = aConfig;
		this.authService = null;
	}

}
