package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.worker.WorkerServiceRemoteAdmin;

import java.io.PrintWriter;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements handling of processing hold/resume commands.
 */
public class ProcessingControlServlet extends TomcatRestServlet {
    
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Servers all POST requests. Examines first command received at servlet name, executes corresponding action.
     * 
     * @param aWriter Response entity writer.
     * @param aRequest Current HTTP request.
     * @param aResponse Current HTTP response.
     */
    @Override
    protected void servePostRequest(final PrintWriter aWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        
        try {
            
            final WorkerServiceRemoteAdmin service = getWorkerServiceAdmin();
            
            final LinkedList<String> commands = getCommands(aRequest);
            
            final String command = commands.poll();
            
            if ("hold".equalsIgnoreCase(command)) {
                
                final String mode = commands.poll();
                
                service.holdProcessing("now".equalsIgnoreCase(mode), "REST call");
            
            } else if ("resume".equalsIgnoreCase(command)) {
                
                service.resumeProcessing();
            }
            
            addStatusTag(aWriter, service.isProcessingOnHold());
            
        } catch (Exception e) {
            
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    
    /**
     * Servers all GET requests. Returns current processing status.
     * 
     * @param aWriter Response entity writer.
     * @param aRequest Current HTTP request.
     * @param aResponse Current HTTP response.
     */
    @Override
    protected void serveGetRequest(final PrintWriter aWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        
        try {
            
            final WorkerServiceRemoteAdmin service = getWorkerServiceAdmin();
            
            addStatusTag(aWriter, service.isProcessingOnHold());
            
        } catch (Exception e) {
            
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    
    private final WorkerServiceRemoteAdmin getWorkerServiceAdmin() {
        
        return (WorkerServiceRemoteAdmin) getContext().getBean("workerServiceRemoteAdmin");
    }
    
    
    /**
     * Adds node to transmit current processing status.
     * 
     * @param aWriter Writer to produce output.
     * @param aOnHold Whether processing is on hold.
     */
    private final void addStatusTag(final PrintWriter aWriter, final boolean aOnHold) {
        
        aWriter.write("\n");
        {
            
            addTag(aWriter, "status", aOnHold ? "on-hold" : "processing");
        }
        aWriter.write("\n");
    }
}
