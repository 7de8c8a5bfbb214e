/*
 * Turns any exception that escapes a resource method into a plain-text error response. It walks
 * the exception and then its chain of causes. The first link of a known type picks the HTTP status
 * and the text. If no link matches, it answers 500 with the message of the top-level exception.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.BadRequestException;
import com.welreren.oms.invoker.service.rest.NotFoundException;
import com.welreren.oms.invoker.service.rest.UnsupportedRestMethodException;
import com.thoughtworks.xstream.io.StreamException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;

@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable>
{
    /**
     * HTTP status and body text for one error. The Throwable constructor falls back to "internal
     * server error" when the message is null.
     */
    private static final class RESTError
    {
        public final Response.Status status;
        public final String message;

        public RESTError(Response.Status aStatus, Throwable aThrowable)
        {
            this.status = aStatus;

            final String m = aThrowable.getMessage();
            this.message = (m==null)?"internal server error":m;
        }

        /**
         * Takes the text as it is, so a null message stays null. This matters for the
         * NotFoundException case, which passes getMessage() directly.
         */
        public RESTError(Response.Status aStatus, String aMessage)
        {
            this.status = aStatus;
            this.message = aMessage;
        }
    };

    @Override
    public Response toResponse(Throwable aThrowable)
    {
        final RESTError error = getRestErrorForThrowable(aThrowable);

        return Response.status(error.status).
                entity(error.message).
                type("text/plain").
                build();
    }

    private RESTError getRestErrorForThrowable(Throwable aThrowable)
    {
        // The chain is checked outermost first. For example, a wrapper exception whose cause is
        // AccessDeniedException still yields 403. Each link is tested against the types in the
        // order written, so the first matching test decides.
        for(Throwable t = aThrowable; t != null; t = t.getCause())
        {
            if (t instanceof AccessDeniedException)
                return new RESTError(Response.Status.FORBIDDEN, t);
            else if (t instanceof AuthenticationCredentialsNotFoundException)
                return new RESTError(Response.Status.UNAUTHORIZED, t);
            else if (t instanceof UnsupportedRestMethodException || t instanceof IllegalStateException)
                return new RESTError(Response.Status.METHOD_NOT_ALLOWED, t);
            else if (t instanceof BadRequestException)
                return new RESTError(Response.Status.BAD_REQUEST, t);
            else if (t instanceof StreamException)
                return new RESTError(Response.Status.BAD_REQUEST, "malformed request");
            else if (t instanceof NotFoundException)
                return new RESTError(Response.Status.NOT_FOUND, t.getMessage());
        }

        // No link in the chain matched. The status is 500, and the text is the outer exception's
        // message, not a cause's, or the fallback text when that message is null.
        return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, aThrowable);
    }
}
