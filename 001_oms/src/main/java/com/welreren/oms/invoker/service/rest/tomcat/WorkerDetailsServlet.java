/*
 * Serves a single worker as a REST resource. GET returns the worker together with its active
 * processes, PUT updates its properties, POST registers a new worker from an XML body, and DELETE
 * unregisters it. The GET, PUT and DELETE methods take a worker ID from the path commands, while
 * POST requires no commands; each then calls the WorkerRegistry bean from the Spring context. One
 * XStream field, configured in the constructor with converters, aliases and type permissions, both
 * parses request bodies and renders responses. Every failure, including a BadRequestException for
 * a bad path, leaves wrapped in a RuntimeException.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.process.ActiveProcessDAO;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessComparatorByID;
import com.welreren.oms.invoker.service.rest.BadRequestException;
import com.welreren.oms.invoker.service.rest.WorkerContainerConverterDetails;
import com.welreren.oms.invoker.service.rest.WorkerConverterDetails;
import com.welreren.oms.invoker.service.rest.WorkerPropertiesConverter;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet returns details of one particular worker.
 */
public class WorkerDetailsServlet extends TomcatRestServlet {
    
    /**
     * Creates a servlet and registers marshaller for it.
     */
    public WorkerDetailsServlet() {
        
        // Both the descriptor and its container serialize under the root name "worker", each
        // through its own detail converter.
        this.xStream.registerConverter(new WorkerConverterDetails());
        this.xStream.alias("worker", WorkerDescriptor.class);
        
        this.xStream.registerConverter(new WorkerContainerConverterDetails());
        this.xStream.alias("worker", WorkerDescriptorContainer.class);
        
        this.xStream.registerConverter(new WorkerPropertiesConverter());
        // Request bodies for PUT are read as Properties under the root element "properties".
        this.xStream.alias("properties", Properties.class);
        
        // Clears every permitted type first. The following lines then admit only null, primitives,
        // the listed classes, Collection and Map hierarchies, and types under com.welreren.oms.
        // fromXML refuses any other type found in a request body.
        this.xStream.addPermission(NoTypePermission.NONE);
        this.xStream.addPermission(NullPermission.NULL);
        this.xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        this.xStream.allowTypes(new Class[] {String.class, Properties.class, WorkerDescriptor.class, WorkerDescriptorContainer.class, Process.class});
        this.xStream.allowTypeHierarchy(Collection.class);
        this.xStream.allowTypeHierarchy(Map.class);
        this.xStream.allowTypesByWildcard(new String[] {"com.welreren.oms.**"});
    }
    
    
    /**
     * Servers all GET requests.
     */
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            // The ID comes from the path commands. When they hold no usable ID, the request is
            // rejected before any lookup.
            final long id = getID(getCommands(aRequest));
            
            if (id == UNKNOWN_ID) {
                
                // This exception is caught by the block's own handler, so it leaves the method
                // wrapped in a RuntimeException like any other failure.
                throw new BadRequestException("Incorrect request: " + aRequest.getPathInfo());
            }
            
            final WorkerDescriptorContainer container = new WorkerDescriptorContainer();
            
            // The registry may return null for an ID with no worker, and the container then stays
            // empty.
            container.setWorkerDescriptor(getContext().getBean(WorkerRegistry.class).getByID(id));
            
            if (container.getWorkerDescriptor() != null) {
                
                // Processes are fetched only for an existing worker and sorted in place by ID,
                // giving a stable order in the response.
                final List<Process> processes = getContext().getBean(ActiveProcessDAO.class).selectByWorker(id);
                
                // Sort processes by ID.
                processes.sort(new ProcessComparatorByID());
                
                container.setProcesses(processes);
            }
            
            // An unknown worker ID writes no body, the same as the process details servlet.
            if (container.getWorkerDescriptor() != null) {
                
                aWriter.write("\n");
                
                this.xStream.toXML(container, aWriter);
                
                aWriter.write("\n");
            }
            
        } catch (Exception e) {
            
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Update worker details.
     */
    @Override
    protected void servePutRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final long workerID = getID(getCommands(aRequest));
            
            if (workerID == UNKNOWN_ID) {
                
                throw new BadRequestException("Incorrect request: " + aRequest.getPathInfo());
            }
            
            // The body must deserialize to Properties; any other permitted type fails the cast and
            // is wrapped like every other error.
            final Properties properties = (Properties) this.xStream.fromXML(aRequest.getReader());
            
            final WorkerRegistry registry = getContext().getBean(WorkerRegistry.class);
            
            final WorkerDescriptor worker = registry.update(workerID, properties);
            
            // The updated descriptor is written without the surrounding newlines that GET adds.
            this.xStream.toXML(worker, aWriter);
            
        } catch (Exception e) {
            
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Servers all POST requests.
     */
    @Override
    protected void servePostRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final LinkedList<String> commands = getCommands(aRequest);
            
            // Registration must target the servlet path itself, so any extra path segment, such as
            // "/5", is rejected.
            if (commands.size() != 0) {
                
                throw new BadRequestException("Incorrect request: " + aRequest.getPathInfo());
            }
            
            WorkerDescriptor worker = (WorkerDescriptor) this.xStream.fromXML(aRequest.getReader());
            
            final WorkerRegistry registry = getContext().getBean(WorkerRegistry.class);
            
            // The registry's returned descriptor replaces the parsed one, and that returned
            // descriptor is what the client sees.
            worker = registry.register(worker);
            
            this.xStream.toXML(worker, aWriter);
            
        } catch (Exception e) {
            
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Servers all DELETE requests.
     */
    @Override
    protected void serveDeleteRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final long id = getID(getCommands(aRequest));
            
            if (id == UNKNOWN_ID) {
                
                throw new BadRequestException("Incorrect request: " + aRequest.getPathInfo());
            }
            
            // Unregistration happens before any output, so a failure here writes nothing.
            getContext().getBean(WorkerRegistry.class).unregister(id);
            
            aWriter.write("\n");
            {
                
                // For ID 7, this writes an "unregistered" tag whose text is "7".
                addTag(aWriter, "unregistered", String.valueOf(id));
            }
            aWriter.write("\n");
            
        } catch (Exception e) {
            
            // Unlike GET, PUT and POST, this method keeps the cause's message on the wrapper.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    
    /**
     * The serializer is initialized before the constructor body configures converters and
     * permissions on it, despite being declared last.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
}
