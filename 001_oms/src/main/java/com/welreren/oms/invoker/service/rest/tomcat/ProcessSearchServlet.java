/*
 * Answers GET requests by looking up processes whose ID is given as the request query, and returns
 * the matches as an XML list. getSearchID turns the query text into a number and falls back to
 * UNKNOWN_ID when the text is unusable; in that case no body is written. Otherwise a
 * ProcessSearchQuery holding the ID goes to the ProcessSearchService bean, and the XStream
 * configured in the constructor serializes the resulting list.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessSearchQuery;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessSearchServiceException;
import com.welreren.oms.invoker.service.rest.ProcessConverterListed;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet searches processes by the ID given in the request query.
 */
public class ProcessSearchServlet extends TomcatRestServlet {
    
    
    public ProcessSearchServlet() {
        
        super();
        
        this.xStream.registerConverter(new ProcessConverterListed());
        this.xStream.alias("processes", List.class);
        this.xStream.alias("process", Process.class);
    }
    
    
    @Override
    protected void serveGetRequest(final PrintWriter aResponseWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        
        final long processID = getSearchID(aRequest);
        
        if (processID != UNKNOWN_ID) {
            
            final ProcessSearchQuery query = new ProcessSearchQuery();
            
            query.setID(processID);
            
            final List<Process> processes;
            
            try {
                
                // Only ProcessSearchServiceException is caught here and wrapped unchecked. Any
                // other failure from the context lookup or the search propagates unchanged.
                processes = getContext().getBean(ProcessSearchService.class).getByQuery(query);
            
            } catch (ProcessSearchServiceException e) {
                
                throw new RuntimeException(e);
            }
            
            aResponseWriter.write("\n");
            
            // The list is written even when it is empty, so a search with no match still produces
            // a list element.
            this.xStream.toXML(processes, aResponseWriter);
            
            aResponseWriter.write("\n");
        }
    }
    
    
    /**
     * Parses the whole query string as a long. For example, "42" gives 42, while a missing or
     * empty query returns UNKNOWN_ID.
     */
    private static long getSearchID(@NotNull final HttpServletRequest aRequest) {
        
        try {
            
            final String query = getQuery(aRequest);
            
            if (query == null || query.isEmpty()) {
                
                return UNKNOWN_ID;
            
            } else {
                
                return Long.parseLong(query);
            }
            
        } catch (Throwable e) {
            
            // Any throwable maps to UNKNOWN_ID, so a malformed query yields an empty response
            // instead of an error. Examples are the NumberFormatException from "abc", from "4 2",
            // or from a value beyond the long range such as "99999999999999999999".
            return UNKNOWN_ID;
        }
    }
    
    
    /**
     * The serializer is initialized before the constructor body, which registers
     * ProcessConverterListed and the aliases on it.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
}
