/*
 * Writes a SystemInfo as a flat series of child elements under the element the caller has already
 * opened. These are id, name, node, the on-hold value, and one process count each for the
 * scheduled, activated and terminated statuses. Only writing is implemented; unmarshal returns
 * null.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class SystemInfoConverter extends AbstractConverter {

    public boolean canConvert(Class aClass) {
        // Only the exact SystemInfo class is claimed, not subclasses.
        return SystemInfo.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        SystemInfo info = (SystemInfo) aObject;

        aWriter.startNode("id");
        aWriter.setValue(info.getID());
        aWriter.endNode();

        aWriter.startNode("name");
        aWriter.setValue(info.getName());
        aWriter.endNode();

        aWriter.startNode("node");
        aWriter.setValue(info.getNode());
        aWriter.endNode();

        aWriter.startNode("onhold");
        aWriter.setValue(String.valueOf(info.getOnHold()));
        aWriter.endNode();

        aWriter.startNode("scheduled");
        // Each count is looked up in the getProcesses() map by status and turned into text with
        // String.valueOf. The tag names match the words that RestServlet.getStatus accepts back.
        aWriter.setValue(String.valueOf(info.getProcesses().get(ProcessStatus.SCHEDULED)));
        aWriter.endNode();

        aWriter.startNode("activated");
        aWriter.setValue(String.valueOf(info.getProcesses().get(ProcessStatus.ACTIVE)));
        aWriter.endNode();

        aWriter.startNode("terminated");
        aWriter.setValue(String.valueOf(info.getProcesses().get(ProcessStatus.TERMINATED)));
        aWriter.endNode();
    }

    public Object unmarshal(@SuppressWarnings("unused") HierarchicalStreamReader aWriter, @SuppressWarnings("unused") UnmarshallingContext aContext) {
        return null;
    }
}
