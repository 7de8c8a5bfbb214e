/*
 * Serves GET requests by writing every worker from the Spring-managed WorkerRegistry as one XML
 * list. Each descriptor goes through WorkerConverterListed, so the list carries the short
 * per-worker form. The request itself is never read.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.spring.SpringContextLocator;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;

public class WorkerListServlet extends RestServlet {

    private final static long serialVersionUID = 1L;
    
    /**
     * Built per servlet instance. Its converter and aliases are registered in the constructor
     * before any request is served.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
       
    public WorkerListServlet() {
        xStream.registerConverter(new WorkerConverterListed());
        xStream.alias("workers", List.class);
        xStream.alias("worker", WorkerDescriptor.class);
    }
      
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @SuppressWarnings("unused") @NotNull final HttpServletRequest aRequest,
            @SuppressWarnings("unused") @NotNull final HttpServletResponse aResponse) {
        
        try {
            ApplicationContext ctx = SpringContextLocator.getContext();
            
            WorkerRegistry registry = ctx.getBean(WorkerRegistry.class);
            List<WorkerDescriptor> result = registry.getAll();
            
            // The XML is framed by a newline before and after it.
            aWriter.write("\n");
            xStream.toXML(result, aWriter);
            aWriter.write("\n");
        } catch (Exception e) {
            // Registry lookup or serialization failures surface as a RuntimeException wrapping the
            // cause.
            throw new RuntimeException(e);
        }
    }

}
