/*
 * Turns a WorkerDescriptor into the short XML form that WorkerListServlet uses. The child elements
 * come in this order: id, name, status, consumer counts, sleep time, update date, CPU load and RAM
 * figures. The converter only writes: unmarshal throws UnsupportedOperationException.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class WorkerConverterListed extends AbstractConverter {

    /**
     * Matches the exact class only, so subclasses of WorkerDescriptor are left to other
     * converters.
     */
    public boolean canConvert(Class aClass) {
        return WorkerDescriptor.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        WorkerDescriptor e = (WorkerDescriptor) aObject;

        aWriter.startNode("id");
        aWriter.setValue(String.valueOf(e.getID()));
        aWriter.endNode();

        aWriter.startNode("name");
        // String.valueOf writes a null name as the text null instead of failing.
        aWriter.setValue(String.valueOf(e.getName()));
        aWriter.endNode();

        aWriter.startNode("status");
        aWriter.setValue(e.getStatus().toString());
        aWriter.endNode();

        // consumer groups max and active. Each startNode must be closed by endNode in reverse
        // order, or later elements nest under the wrong parent.
        aWriter.startNode("consumer");
        aWriter.startNode("max");
        aWriter.setValue(String.valueOf(e.getMaxConsumers()));
        aWriter.endNode();

        aWriter.startNode("active");
        aWriter.setValue(String.valueOf(e.getActiveConsumers()));
        aWriter.endNode();
        
        aWriter.endNode();

        aWriter.startNode("sleep");
        aWriter.setValue(String.valueOf(e.getSleepTime()));
        aWriter.endNode();
        
        addDate(aWriter, "updated", e.getUpdated());

        aWriter.startNode("cpu");
        aWriter.startNode("load");
        aWriter.setValue(String.valueOf(e.getCPULoad()));
        aWriter.endNode();
        aWriter.endNode();

        // ram nests total and free. The last endNode closes ram, leaving the enclosing worker
        // element for XStream to close.
        aWriter.startNode("ram");
        aWriter.startNode("total");
        aWriter.setValue(String.valueOf(e.getTotalRAM()));
        aWriter.endNode();
        aWriter.startNode("free");
        aWriter.setValue(String.valueOf(e.getFreeRAM()));
        aWriter.endNode();
        aWriter.endNode();
    }

    public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
        throw new UnsupportedOperationException("this converter should be used for marshaling only");
    }

}
