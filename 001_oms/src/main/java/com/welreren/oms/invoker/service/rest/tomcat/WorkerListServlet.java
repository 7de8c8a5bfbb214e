/*
 * Answers GET requests with every worker known to the WorkerRegistry bean, rendered as an XML list
 * by the XStream field. That field is configured in the constructor with the listed converter and
 * aliases for the list and its entries. No request input is read, and failures are wrapped
 * unchecked.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.rest.WorkerConverterListed;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet with list of workers.
 */
public class WorkerListServlet extends TomcatRestServlet {
    
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Creates a servlet and registers marshaller for it.
     */
    public WorkerListServlet() {
        
        super();
        
        this.xStream.registerConverter(new WorkerConverterListed());
        // Aliases give the List and WorkerDescriptor types the element names "workers" and
        // "worker".
        this.xStream.alias("workers", List.class);
        this.xStream.alias("worker", WorkerDescriptor.class);
    }
    
    
    /**
     * Servers all GET requests.
     */
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final WorkerRegistry searchService = getContext().getBean(WorkerRegistry.class);
            
            // The whole registry content is written on every request, and an empty registry still
            // produces a list element.
            final List<WorkerDescriptor> list = searchService.getAll();
            
            aWriter.write("\n");
            
            this.xStream.toXML(list, aWriter);
            
            aWriter.write("\n");
            
        } catch (Exception e) {
            
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Although declared last, this field is initialized before the constructor body, so the
     * converter registration there has a serializer to act on.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
}
