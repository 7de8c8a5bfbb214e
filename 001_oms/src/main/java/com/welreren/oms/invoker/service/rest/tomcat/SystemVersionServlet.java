/*
 * Answers every GET request with the version data that the SystemInfoService bean returns,
 * rendered as XML between two newlines. It registers SystemVersionConverter and names the root
 * element "info"; no request input is read. Any failure is wrapped in a RuntimeException.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemVersion;
import com.welreren.oms.invoker.service.rest.SystemVersionConverter;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class SystemVersionServlet extends TomcatRestServlet {
    
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * This field is initialized before the constructor body, which configures it.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
    
    
    /**
     * Creates a servlet and registers marshaller for it.
     */
    public SystemVersionServlet() {
        
        this.xStream.registerConverter(new SystemVersionConverter());
        // This alias sets the root element name; renaming it changes the tag that clients of this
        // endpoint parse.
        this.xStream.alias("info", SystemVersion.class);
    }
    
    
    /**
     * Servers all GET requests.
     */
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final SystemInfoService searchService = getContext().getBean(SystemInfoService.class);
            
            final SystemVersion info = searchService.getSystemVersion();
            
            aWriter.write("\n");
            
            this.xStream.toXML(info, aWriter);
            
            aWriter.write("\n");
            
        } catch (Exception e) {
            
            // The wrapping keeps the cause, so checked exceptions from the service can leave
            // serveGetRequest.
            throw new RuntimeException(e);
        }
    }
}
