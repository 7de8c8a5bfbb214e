/*
 * Writes a WorkerDescriptorContainer to XML: first the worker's own fields through the inherited
 * marshalWorkerDescriptor, then a processes element. That element holds one process child per
 * Process, and marshalProcess is called for each entry in list order. canConvert claims only the
 * exact container class.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class WorkerContainerConverterDetails extends WorkerConverterDetails {

    public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
        return WorkerDescriptorContainer.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        WorkerDescriptorContainer e = (WorkerDescriptorContainer) aObject;

        marshalWorkerDescriptor(e.getWorkerDescriptor(), aWriter, aContext);
        List<Process> processList = e.getProcesses();
        // An empty list writes no processes element at all. A null list would throw here.
        if (!processList.isEmpty()) {
            aWriter.startNode("processes");
            for (Process p: processList) {
                marshalProcess(p, aWriter, aContext);
            }
            aWriter.endNode();
        }
    }

    
    protected void marshalProcess(final Process aProcess,
            final HierarchicalStreamWriter aWriter, final MarshallingContext aContext) {

        aWriter.startNode("process");
        
        aWriter.startNode("id");
        aWriter.setValue(String.valueOf(aProcess.getID()));
        aWriter.endNode();

        // The name comes from the eoms.process property and is skipped when absent, so a process
        // with ID 42 and no such property gets id 42 but no name element.
        Object processName = aProcess.getProperties().get("eoms.process");
        if (processName != null) {
            aWriter.startNode("name");
            aWriter.setValue(processName.toString());
            aWriter.endNode();
        }

        addProcessStatus(aWriter, "status", aProcess.getStatus());

        // Creation time is written as scheduled and start time as activated.
        addDate(aWriter, "scheduled", aProcess.getCreated());
        addDate(aWriter, "activated", aProcess.getStarted());
        
        aWriter.endNode();
    }


}
