package com.welreren.oms.invoker.auth;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This is an extension of {@link SimpleHttpInvokerRequestExecutor} overridden to add
 * HTTP header "OMSSecurityToken". Value of that header in this context should be defined
 * to be passed to servlet. Filter on server side performing REST invocation then
 * collects the value and pass it to {@linkplain SessionService}.
 */
public class SecureSimpleRequestExecutor extends SimpleHttpInvokerRequestExecutor {
    /**
     * Must equal SessionTokenAuthentication.HTTP_REQUEST_HEADER_NAME, because the server filters
     * read that name.
     */
    public static final String PROPERTY = "OMSSecurityToken";

    @Override
    protected void prepareConnection(HttpURLConnection con, int contentLength) throws IOException, AuthenticationCredentialsNotFoundException {
        // The base connection setup runs first, then the token header is added on top.
        super.prepareConnection(con, contentLength);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Only a session authentication adds the header. Any other authentication, or none, sends
        // the request without it.
        if (authentication instanceof SessionTokenAuthentication) {
            con.setRequestProperty(PROPERTY, ((SessionTokenAuthentication) authentication).getCredentials().toString());
        }
    }

}
