/*
 * Answers GET requests with one process rendered as XML. It reads an ID from the request, looks
 * the process up through the ProcessSearchService bean in the Spring context, and writes it with
 * the XStream instance configured in the constructor. An unknown ID or a missing process leaves
 * the body empty, and any failure is rethrown unchecked.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.rest.ProcessConverter;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet returns process details.
 */
public class ProcessDetailsServlet extends TomcatRestServlet {
    
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Field initializers run after the superclass constructor and before this constructor's body,
     * so the serializer already exists when the converter is registered on it.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
    
    
    /**
     * Creates a servlet and registers marshaller for it.
     */
    public ProcessDetailsServlet() {
        
        this.xStream.registerConverter(new ProcessConverter());
        // Without this alias, XStream would name the root element after the fully qualified class
        // instead of "process".
        this.xStream.alias("process", Process.class);
    }
    
    
    /**
     * Servers all GET requests.
     */
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final long id = getID(aRequest);
            
            if (id != UNKNOWN_ID) {
                
                final ProcessSearchService searchService = getContext().getBean(ProcessSearchService.class);
                
                final Process process = searchService.getByID(id);
                
                // A lookup that finds nothing writes no body at all, not even the two newlines.
                if (process != null) {
                    
                    aWriter.write("\n");
                    
                    this.xStream.toXML(process, aWriter);
                    
                    aWriter.write("\n");
                }
            }
            
        } catch (Exception e) {
            
            // Wrapping lets failures from the lookup or the serializer leave serveGetRequest
            // unchecked, with the original exception kept as the cause.
            throw new RuntimeException(e);
        }
    }
}
