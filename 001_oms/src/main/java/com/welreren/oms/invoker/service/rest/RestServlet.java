/*
 * Serves as the base class for XML-over-HTTP endpoints. Every GET, POST, PUT or DELETE goes
 * through one final processRequest. It sets no-cache headers and status 200, writes the XML
 * declaration and an opening "eoms" element carrying the system version, then calls the matching
 * serveXxxRequest hook. A subclass overrides only the hooks it supports; the default hooks throw
 * UnsupportedRestMethodException. Any exception raised during the request is passed to
 * processError. processError walks the exception's cause chain to pick a 4xx code and then
 * replaces the partial response with an error; anything it cannot map is rethrown to the
 * container. Static helpers read the status, query and id parameters and the path segments, and
 * small tag writers let subclasses emit XML by hand.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.spring.SpringContextLocator;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;

@SuppressWarnings({"JavaDoc", "unused"})
public class RestServlet extends HttpServlet {

    private static final long                 serialVersionUID = 1L;
    // Written ahead of the "eoms" root element before any hook runs, so hooks must not emit their
    // own XML declaration.
    public static final    String             XML_HEADER       = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    // Both getID overloads return this value when the id is absent or cannot be parsed. A literal
    // id of -1 therefore cannot be told apart from a missing one.
    public static final    long               UNKNOWN_ID       = -1L;

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private interface RestRequestProcessor {
        // This is the common shape of the four per-verb callbacks, which lets processRequest wrap
        // every verb in the same header and footer logic.
        void processRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException;
    }

    // Each processor just forwards to the matching overridable serve method. A subclass therefore
    // customises behaviour by overriding serveGetRequest and the others, not these fields.
    private final RestRequestProcessor getProcessor = new RestRequestProcessor() {
        @Override
        public void processRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
            serveGetRequest(aWriter, aRequest, aResponse);
        }
    };
    private final RestRequestProcessor postProcessor = new RestRequestProcessor() {
        @Override
        public void processRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
            servePostRequest(aWriter, aRequest, aResponse);
        }
    };
    private final RestRequestProcessor putProcessor = new RestRequestProcessor() {
        @Override
        public void processRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
            servePutRequest(aWriter, aRequest, aResponse);
        }
    };
    private final RestRequestProcessor deleteProcessor = new RestRequestProcessor() {
        @Override
        public void processRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
            serveDeleteRequest(aWriter, aRequest, aResponse);
        }
    };

    /*
     *  Serving methods
     */
    protected void serveGetRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
        // Unless overridden, this exception reaches getHttpCodeForException and becomes a 405
        // response; the same holds for the other three default hooks.
        throw new UnsupportedRestMethodException("GET method is not allowed for this rest-call");
    }

    protected void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
        throw new UnsupportedRestMethodException("POST method is not allowed for this rest-call");
    }

    protected void servePutRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
        throw new UnsupportedRestMethodException("PUT method is not allowed for this rest-call");
    }

    protected void serveDeleteRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws UnsupportedRestMethodException {
        throw new UnsupportedRestMethodException("DELETE method is not allowed for this rest-call");
    }

    /*
     * Handle the HTTP methods
     */
    public final void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) {
        // The doXxx methods are final, so subclasses cannot bypass the shared envelope and error
        // handling.
        processRequest(aRequest, aResponse, getProcessor);
    }

    public final void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) {
        processRequest(aRequest, aResponse, postProcessor);
    }

    public final void doPut(HttpServletRequest aRequest, HttpServletResponse aResponse) {
        processRequest(aRequest, aResponse, putProcessor);
    }

    public final void doDelete(HttpServletRequest aRequest, HttpServletResponse aResponse) {
        processRequest(aRequest, aResponse, deleteProcessor);
    }

    private final void processRequest(HttpServletRequest aRequest, HttpServletResponse aResponse, RestRequestProcessor aProcessor) {
        // These three headers, together with Expires set to the epoch, stop clients and proxies
        // from caching monitoring data.
        aResponse.setHeader("Cache-Control", "no-store");
        aResponse.setHeader("Pragma", "no-cache");
        aResponse.setDateHeader("Expires", 0);
        // The status is set to 200 up front. An error can still replace it later, because
        // processError resets the response before sending an error code.
        aResponse.setStatus(HttpServletResponse.SC_OK);

        try {
            PrintWriter writer = aResponse.getWriter();

            writer.write(XML_HEADER);
            writer.write("\n");

            // The version bean is looked up by its name through getContext(), so a subclass can
            // change which context is used by overriding that method.
            SystemInfoService version = (SystemInfoService) getContext().getBean("systemInfoService");

            writer.write("<eoms version=\"" + version.getSystemVersion().getVersion() + "\">");

            // The hook writes its body between the opening and closing root tags. If it throws,
            // the closing tag is never written and processError takes over.
            aProcessor.processRequest(writer, aRequest, aResponse);

            writer.write("</eoms>");
            // Closing the writer flushes and commits the response, so the whole document is only
            // finished when the hook completes normally.
            writer.close();
        } catch (Exception error) {
            processError(error, aResponse);
        }
    }

    /*
     * Handle errors that happened during the request processing
     */
    protected final void processError(Exception aError, HttpServletResponse aResponse) throws RuntimeException {
        // The code depends only on the exception type found anywhere in the cause chain, not on
        // where the exception was thrown.
        int errorCode = getHttpCodeForException(aError);

        // An unrecognised failure is not turned into an error page here. It is rethrown wrapped in
        // a RuntimeException so the servlet container's own error handling deals with it.
        if (HttpServletResponse.SC_INTERNAL_SERVER_ERROR == errorCode) {
            throw new RuntimeException(aError.getMessage(), aError);
        }

        // reset() discards the partly written XML together with the headers and status. That is
        // why the no-cache headers are set again right after it.
        aResponse.reset();

        aResponse.setHeader("Cache-Control", "no-store");
        aResponse.setHeader("Pragma", "no-cache");
        aResponse.setDateHeader("Expires", 0);

        try {
            // sendError uses the exception message as the error text. If sending fails, the
            // original exception, not the send failure, is rethrown wrapped.
            aResponse.sendError(errorCode, aError.getMessage());
        } catch (Exception error) {
            throw new RuntimeException(aError.getMessage(), aError);
        }
    }

    /*
     * Selects what http error code corresponds to the given exception
     */
    protected final int getHttpCodeForException(Exception aError) {
        Throwable error = aError;

        // The loop checks the exception itself and then each cause in turn, and returns at the
        // first known type. For example, a RuntimeException wrapping an AccessDeniedException
        // yields 403, because the subclass hooks wrap their errors this way.
        while (error != null) {
            if (error instanceof AccessDeniedException) {
                return HttpServletResponse.SC_FORBIDDEN;
            } else if (error instanceof AuthenticationCredentialsNotFoundException) {
                return HttpServletResponse.SC_UNAUTHORIZED;
            } else if (error instanceof UnsupportedRestMethodException) {
                return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            }else if (error instanceof BadRequestException) {
                return HttpServletResponse.SC_BAD_REQUEST;
            }

            error = error.getCause();
        }

        // The chain ran out without a known type, and returning 500 tells processError to rethrow
        // the exception.
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /*
     * Extract status from the request if it is specified there
     */
    @Nullable
    protected static ProcessStatus getStatus(@NotNull HttpServletRequest aRequest) {
        // Matching ignores case and accepts exactly the three words written in the XML output. For
        // example, "Activated" gives ACTIVE, while "active" or any other value gives null, just as
        // a missing parameter does.
        try {
            String status = aRequest.getParameter("status");

            if (status == null) {
                return null;
            }

            if (status.equalsIgnoreCase("scheduled")) {
                return ProcessStatus.SCHEDULED;
            } else if (status.equalsIgnoreCase("activated")) {
                return ProcessStatus.ACTIVE;
            } else if (status.equalsIgnoreCase("terminated")) {
                return ProcessStatus.TERMINATED;
            }
        } catch (Throwable error) {
            return null;
        }

        return null;
    }

    /*
     * Extract query from the request if it is specified there
     */
    @Nullable
    protected static String getQuery(@NotNull HttpServletRequest aRequest) {
        try {
            String query = aRequest.getParameter("query");
            // Surrounding whitespace is removed, so a query made only of spaces becomes an empty
            // string rather than null.
            return query == null ? null : query.trim();
        } catch (Throwable error) {
            return null;
        }
    }

    /*
     * Extract id from the request if it is specified there
     */
    protected static long getID(@NotNull HttpServletRequest aRequest) {
        try {
            // A missing parameter makes parseLong fail just like non-numeric text does, and both
            // cases give UNKNOWN_ID.
            return Long.parseLong(aRequest.getParameter("id"));
        } catch (Throwable error) {
            return UNKNOWN_ID;
        }
    }

    /**
     * Returns the numerical ID parsed from the list of commands
     * @param commands A list whose first item is the numerical id to parse
     * @return The numerical id parsed from the list of commands
     */
    protected static long getID(@NotNull List<String> commands) {
        try {
            // An empty list throws when its first item is read, and that is caught, so it also
            // gives UNKNOWN_ID.
            return Long.parseLong(commands.get(0));
        } catch (Exception error) {
            return UNKNOWN_ID;
        }
    }

    @NotNull
    /**
     * Parses the list of commands included in the request path info
     * 
     * <p><b>Note</b> that this assumes the path info has the format "/a/b/c" where "a", "b" and "c"
     * are the arguments that can be supplied</p>
     *
     * @param aRequest the HttpServletRequest
     * @return	a list containing all the parsed commands
     */
    protected static LinkedList<String> getCommands(@NotNull HttpServletRequest aRequest) {
        LinkedList<String> commands = new LinkedList<String>();
        String path = aRequest.getPathInfo();
        // With no extra path after the servlet mapping, the result is an empty list, never null.
        if (path == null || path.isEmpty()) {
            return commands;
        }

        // Because the path starts with "/", the split's first element is empty and is skipped by
        // starting at index 1. For example, "/5/stop" gives ["5", "stop"]. Trailing empty parts
        // are dropped by String.split, so "/5/" gives ["5"], but an inner "//" keeps an empty
        // segment.
        String[] params = path.split("/");

        for (int i = 1; i < params.length; i++) {
            commands.add(params[i]);
        }
        return commands;
    }

    /*
     * XML build operations
     */
    protected final PrintWriter openTag(PrintWriter aWriter, String aTag) {
        // The tag name is written as it is, and the writer is returned so calls can be chained.
        aWriter.write("<");
        aWriter.write(aTag);
        aWriter.write(">");

        return aWriter;
    }

    protected final PrintWriter closeTag(PrintWriter aWriter, String aTag) {
        aWriter.write("</");
        aWriter.write(aTag);
        aWriter.write(">");

        return aWriter;
    }

    // The value is written as given, with no escaping. Any XML markup in it would go straight into
    // the output.
    protected final PrintWriter addTag(PrintWriter aWriter, String aTag, String aValue) {
        openTag(aWriter, aTag);
        aWriter.write(aValue);
        closeTag(aWriter, aTag);

        return aWriter;
    }

    protected final PrintWriter addDateTag(PrintWriter aWriter, String aTag, SimpleDateFormat aFormat, Date aDate) {
        openTag(aWriter, aTag);

        // A null date still produces the element, but leaves it empty.
        if (aDate != null) {
            aWriter.write(aFormat.format(aDate));
        }

        closeTag(aWriter, aTag);

        return aWriter;
    }

    // Delegates to the process-wide Spring context, and is overridable so a subclass can supply
    // another ApplicationContext.
    protected ApplicationContext getContext() {
        return SpringContextLocator.getContext();
    }
}
