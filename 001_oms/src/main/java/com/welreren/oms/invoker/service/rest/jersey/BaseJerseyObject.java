/*
 * Wraps each REST answer of the resource classes in an <eoms version="..."> XML envelope and adds
 * an Access-Control-Allow-Origin header. A subclass passes either a plain string or a
 * ResponseWriter. The writer runs later, inside a StreamingOutput, when the body is written.
 * Anything it throws is printed as a stack trace inside the envelope instead of failing the
 * response. The version and the allowed origin are looked up on first use, from the Spring web
 * application context and the system properties, and are then cached in fields for the life of the
 * object.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemInfoServiceException;
import com.welreren.oms.invoker.tomcat.SystemPropertiesHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Base class for Jersey-based REST objects
 */
@Component
public class BaseJerseyObject
{
    /**
     * Injected by JAX-RS. getContext and getBean depend on it, so they work only after injection,
     * not from a subclass constructor.
     */
    @Context protected ServletContext servletContext;

    /**
     * Cached system version; null means it has not been fetched yet. Nothing synchronizes the lazy
     * fill, so concurrent first requests on a singleton may each look it up.
     */
    private String version = null;
    
    private String corsAllowOrigin = null;

    /**
     * Callback that fills the body between the opening and closing envelope tags. It receives the
     * buffered writer of the response stream.
     */
    protected interface ResponseWriter
    {
        void write(@NotNull Writer aWriter);
    }
    
    /**
     * On first use, fetches the version from the bean named "systemInfoService". A
     * SystemInfoServiceException yields "unknown", which is cached too, so the lookup is never
     * retried.
     */
    @NotNull private String getEOMSVersion()
    {
        if (version == null)
        {
            try
            {
                final SystemInfoService service = getContext().getBean("systemInfoService", SystemInfoService.class);
                version = service.getSystemVersion().getVersion();
            }
            catch(SystemInfoServiceException e)
            {
                version = "unknown";
            }
        }
        
        return version;
    }
    
    /**
     * Reads eoms.invoker.http.rest.cors.allow-origin once. When the property is absent the default
     * is "*".
     */
    @NotNull private String getCORSAllowOrigin()
    {
        if (corsAllowOrigin == null)
            corsAllowOrigin = SystemPropertiesHelper.loadProperties().
                    getProperty("eoms.invoker.http.rest.cors.allow-origin", "*");

        return corsAllowOrigin;
    }
    
    @NotNull final protected Response createResponse(@NotNull String aMessage)
    {
        return createResponse(new ResponseWriter()
        {
            @Override
            public void write(@NotNull Writer aWriter)
            {
                try
                {
                    // An IOException here is dropped. The stream callback still writes the closing
                    // tag afterwards.
                    aWriter.write(aMessage);
                }
                catch(IOException e)
                {
                }
            }
        });
    }
    
    @NotNull final protected Response createResponse(@NotNull ResponseWriter aWriter)
    {
        // The version is resolved now, on the request thread, so the bean lookup is finished
        // before streaming starts.
        final String version = getEOMSVersion();
        
        final StreamingOutput stream = new StreamingOutput()
        {
            @Override
            public void write(@NotNull OutputStream aOutputStream) throws IOException
            {
                // No charset is given, so the platform default encoding is used for the body.
                final Writer writer = new BufferedWriter(new OutputStreamWriter(aOutputStream));
                writer.write("<eoms version=\""+version+"\">\n");
                
                try
                {
                    aWriter.write(writer);
                }
                catch (Throwable e)
                {
                    // Any Throwable from the writer, errors included, becomes stack trace text
                    // inside the envelope. The closing tag is still written and the status stays
                    // 200, so the exception mapper never sees these failures.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);

                    writer.write(sw.toString());
                }
                
                writer.write("\n</eoms>");
                // The BufferedWriter is never closed. Without this flush, buffered text would not
                // reach the output stream.
                writer.flush();
            }
        };

        return createResponse(stream);
    }

    @NotNull final protected Response createResponse(@NotNull StreamingOutput aStream)
    {
        // The status is always 200 OK; error statuses come only from exceptions thrown before this
        // point.
        return Response.ok(aStream).
                header("Access-Control-Allow-Origin", getCORSAllowOrigin()).
                build();
    }

    @NotNull protected <T> T getBean(@NotNull Class<T> aClass)
    {
        return getContext().getBean(aClass);
    }

    @NotNull private ApplicationContext getContext()
    {
        return WebApplicationContextUtils.getWebApplicationContext(servletContext);
    }
}
