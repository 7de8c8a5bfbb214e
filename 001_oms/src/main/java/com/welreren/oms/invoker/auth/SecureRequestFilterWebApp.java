package com.welreren.oms.invoker.auth;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This filter is NOT MEANT FOR BACKEND. To use it in WEBAPP -
 * you need to define it in web.xml as a regular Java Servlet filter.
 *
 * This filter extracts SessionTokenAuthentication from HTTP request header.
 * We do this to support lazy invocation of remote methods - if request is lazy,
 * then we will not be able to verify that session exists on server side.
 * By adding security header to request, that lazy request code will then be able
 * to authorize it. In fact filter is using SessionService to authenticate
 * the session.
 */
public class SecureRequestFilterWebApp implements Filter {
	private FilterConfig filterConfig;
	/**
	 * Lazily resolved from the web application context, and reset to null by init and destroy.
	 */
	private SessionService sessionService;

	@Override
	public void destroy() {
		this.filterConfig = null;
		this.sessionService = null;
	}
	
	@Override
	public void doFilter(ServletRequest aRequest, ServletResponse aResponse, 
						 FilterChain aChain) throws IOException, ServletException {
		SessionTokenAuthentication authentication;
		HttpServletRequest httpRequest = (HttpServletRequest)aRequest;
		String token = httpRequest.getHeader(SessionTokenAuthentication.HTTP_REQUEST_HEADER_NAME);
		// Requests without the header pass through with the security context unchanged.
		if (token != null) {
			if (this.sessionService == null) {
				// Throws IllegalStateException if no root web application context is registered
				// for this servlet context.
				WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(this.filterConfig.getServletContext());
				this.sessionService = (SessionService)ctx.getBean("sessionService");
			}
			// A token that was unregistered or never issued gives null. The context is then
			// cleared below.
			authentication = this.sessionService.findSession(token);
			if (authentication != null) {
				// we successfully authenticated - put that into security context
				SecurityContext ctx = SecurityContextHolder.createEmptyContext();
				ctx.setAuthentication(authentication);
				SecurityContextHolder.setContext(ctx);
			}
			else {
				// no session is known for the given token
				SecurityContextHolder.clearContext();
			}
		}
		try {
			aChain.doFilter(aRequest,aResponse);
		}
		finally {
			if (token != null) {
				SecurityContextHolder.clearContext();
			}
		}
	}

	
	@Override
	public void init(FilterConfig aConfig) throws ServletException {
		this.filterConfig = aConfig;
		this.sessionService = null;
	}

}
