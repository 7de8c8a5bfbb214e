/*
 * Serves GET requests for one worker's details as XML. The request's ID is looked up in the
 * Spring-managed WorkerRegistry. When a worker is found, its active processes from
 * ActiveProcessDAO are sorted with ProcessComparatorByID and packed with the descriptor into a
 * WorkerDescriptorContainer, which XStream writes through WorkerContainerConverterDetails.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.ActiveProcessDAO;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessComparatorByID;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;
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

public class WorkerDetailsServlet extends RestServlet {

    /**
     * One serializer per servlet instance, configured in the constructor before any request uses
     * it.
     */
    private final XStream xStream = XStreamFactory.createSerializer();

    public WorkerDetailsServlet() {
        xStream.registerConverter(new WorkerConverterDetails());
        xStream.alias("worker", WorkerDescriptor.class);

        // Both types are aliased worker, so the container's root element is also worker.
        xStream.registerConverter(new WorkerContainerConverterDetails());
        xStream.alias("worker", WorkerDescriptorContainer.class);
    }
      
    
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest,
            @SuppressWarnings("unused") @NotNull final HttpServletResponse aResponse) {
        try {
            long id = getID(aRequest);
            // When getID yields UNKNOWN_ID, nothing is written and the response body stays empty.
            if (id != UNKNOWN_ID)
            {
                ApplicationContext ctx = SpringContextLocator.getContext();

                WorkerDescriptorContainer container = new WorkerDescriptorContainer();
                WorkerRegistry registry = ctx.getBean(WorkerRegistry.class);
                container.setWorkerDescriptor(registry.getByID(id));

                if (container.getWorkerDescriptor() != null) {
                    ActiveProcessDAO dao = ctx.getBean(ActiveProcessDAO.class);
                    List<Process> processList = dao.selectByWorker(id);
                    // List.sort works in place, so the DAO must return a modifiable list.
                    processList.sort(new ProcessComparatorByID());
                    container.setProcesses(processList);
                }

                // An ID with no registered worker produces no output rather than an error.
                if (container.getWorkerDescriptor() != null) {
                    aWriter.write("\n");
                    xStream.toXML(container, aWriter);
                    aWriter.write("\n");
                }
            }
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
