package com.welreren.oms.invoker.auth;

import com.welreren.oms.invoker.spring.SpringContextLocator;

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

/**
 * This filter extracts SessionTokenAuthentication from HTTP request header.
 * We do this to support lazy invocation of remote methods - if request is lazy,
 * then we will not be able to verify that session exists on server side.
 * By adding security header to request, that lazy request code will then be able
 * to authorize it. In fact filter is using SessionService to authenticate
 * the session.
 */
public class SecureRequestFilter implements Filter {
    /**
     * Fetched from SpringContextLocator on the first request carrying the token header, then
     * reused.
     */
    private SessionService sessionService;

    @Override
    public void destroy() {
        // no action we don't cache anything
    }

    @Override
    public void doFilter(ServletRequest aRequest, ServletResponse aResponse,
                         FilterChain aChain) throws IOException, ServletException {
        SessionTokenAuthentication authentication;
        HttpServletRequest httpRequest = (HttpServletRequest) aRequest;
        String token = httpRequest.getHeader(SessionTokenAuthentication.HTTP_REQUEST_HEADER_NAME);
        // Requests without the header pass through without touching the security context.
        if (token != null) {
            if (this.sessionService == null) {
                this.sessionService = (SessionService) SpringContextLocator.getContext().getBean("sessionService");
            }
            // Only a token registered by the session service is found. An unknown or unregistered
            // token gives null.
            authentication = this.sessionService.findSession(token);
            if (authentication != null) {
                // we successfully authenticated - put that into security
                // context
                SecurityContext ctx = SecurityContextHolder.createEmptyContext();
                ctx.setAuthentication(authentication);
                SecurityContextHolder.setContext(ctx);
            } else {
                // no session is known for the given token
                SecurityContextHolder.clearContext();
            }
        }
        // The chain always runs, whether or not a session was found.
        try {
            aChain.doFilter(aRequest, aResponse);
        } finally {
            if (token != null) {
                SecurityContextHolder.clearContext();
            }
        }
    }

    @Override
    public void init(FilterConfig aConfig) throws ServletException {
        // no action we don't do any initialization
    }

}
