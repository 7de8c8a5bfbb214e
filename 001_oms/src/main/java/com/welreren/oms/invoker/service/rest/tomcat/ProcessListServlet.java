/*
 * Answers GET requests with every process in the status named by the request, serialized as an XML
 * list. The status comes from the inherited getStatus, and when it is null nothing is written.
 * Otherwise the ProcessSearchService bean supplies the list, and the XStream field renders it
 * between two newlines. The constructor sets that field up with a list converter and aliases.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.rest.ProcessConverterListed;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class ProcessListServlet extends TomcatRestServlet {
    
    /**
     * Creates a servlet and registers marshaller for it.
     */
    public ProcessListServlet() {
        
        super();
        
        this.xStream.registerConverter(new ProcessConverterListed());
        // Aliases give the List and Process types the element names "processes" and "process"
        // instead of class names.
        this.xStream.alias("processes", List.class);
        this.xStream.alias("process", Process.class);
    }
    
    
    /**
     * Servers all GET requests.
     */
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final ProcessStatus status = getStatus(aRequest);
            
            // A null status means the request named no usable status, so the response body stays
            // empty.
            if (status != null) {
                
                final ProcessSearchService searchService = getContext().getBean(ProcessSearchService.class);
                
                final List<Process> list = searchService.getByStatus(status);
                
                aWriter.write("\n");
                
                this.xStream.toXML(list, aWriter);
                
                aWriter.write("\n");
            }
            
        } catch (Exception e) {
            
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * This field is declared last but is still initialized before the constructor body runs, so
     * the registrations there see a non-null serializer.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
}
