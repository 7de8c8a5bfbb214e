/*
 * Writes only the on-hold value of a SystemInfoMonitorData as a single "onhold" child element.
 * Reading back always yields null.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class SystemInfoMonitorDataConverter extends AbstractConverter {

    public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
        // The match is on exact class equality, so subclasses are not handled.
        return SystemInfoMonitorData.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        SystemInfoMonitorData next = (SystemInfoMonitorData) aObject;

        aWriter.startNode("onhold");
        // No wrapper element is opened here, so the caller decides which element "onhold" appears
        // under.
        aWriter.setValue(String.valueOf(next.onHold));
        aWriter.endNode();
    }

    public Object unmarshal(@SuppressWarnings("unused") HierarchicalStreamReader aWriter, @SuppressWarnings("unused") UnmarshallingContext aContext) {
        return null;
    }
}
