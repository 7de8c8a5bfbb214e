/*
 * Writes a compact summary of a Process for list responses. It includes the id, the optional
 * worker id, status, and the scheduled, activated and terminated dates. It also writes an optional
 * display name and worker name taken from the "eoms.process" and "eoms.process.worker" properties.
 * Unlike ProcessConverter, it leaves out priority, expiry, resources and the full property map.
 * Free-form values pass through asXMLSafeString before being written.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ProcessConverterListed extends AbstractConverter {
	
	@SuppressWarnings("unchecked")
	@Override
    public boolean canConvert(Class aClass) {
        return Process.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject,
                        HierarchicalStreamWriter aWriter,
                        MarshallingContext aContext) {
        Process process = (Process) aObject;

        aWriter.startNode("id");
        aWriter.setValue(String.valueOf(process.getID()));
        aWriter.endNode();
        
        // Property values are written via toString, so any object type is accepted; a missing key
        // leaves out the element entirely.
        Object ptype = process.getProperties().get("eoms.process");
        if (null != ptype) {
        	aWriter.startNode("name");
        	aWriter.setValue(asXMLSafeString(ptype.toString()));
        	aWriter.endNode();
        }
        
        // processes not yet assigned to a worker have no worker id
        if (process.getWorker() != null) {
        	aWriter.startNode("worker");
        	aWriter.setValue(asXMLSafeString(Long.toString(process.getWorker())));
        	aWriter.endNode();
        }
        
        Object owner = process.getProperties().get("eoms.process.worker");
        if (null != owner) {
        	aWriter.startNode("workerName");
        	aWriter.setValue(asXMLSafeString(owner.toString()));
        	aWriter.endNode();
        }
        addProcessStatus(aWriter,"status",process.getStatus());

        addDate(aWriter, "scheduled", process.getCreated());
        addDate(aWriter, "activated", process.getStarted());
        addDate(aWriter, "terminated", process.getTerminated());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader,
                            UnmarshallingContext aContext) {
    	return null;
    }

}
