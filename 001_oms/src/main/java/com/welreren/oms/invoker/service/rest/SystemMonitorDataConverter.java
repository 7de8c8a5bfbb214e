/*
 * Serializes a full SystemMonitorData snapshot. It writes the version and a timestamp, then the
 * min, mid and max average intervals in milliseconds, then the process pool and system info, each
 * delegated through XStream into its own wrapper element. Workers and processes data are delegated
 * without a wrapper, because their own converters open a node themselves. It then writes database
 * response-time statistics and heap figures. Reading back always yields null.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.system.SystemMonitorData;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class SystemMonitorDataConverter extends AbstractConverter {

    public static final String TIMESTAMP = "timestamp";

    public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
        return SystemMonitorData.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        SystemMonitorData next = (SystemMonitorData) aObject;

        // The attribute goes onto the element that XStream has already opened for this object. It
        // has to be written before any child node is started.
        aWriter.addAttribute("eomsVersion", next.eomsVersion);

        // The helper inherited from AbstractConverter writes the creation time under the name
        // "timestamp".
        addDate(aWriter, TIMESTAMP, next.created);

        aWriter.startNode("averageIntervals");
        aWriter.addAttribute("units", "ms");
        aWriter.startNode("min");
        aWriter.setValue(String.valueOf(next.avgMinInterval));
        aWriter.endNode();
        aWriter.startNode("mid");
        aWriter.setValue(String.valueOf(next.avgMidInterval));
        aWriter.endNode();
        aWriter.startNode("max");
        aWriter.setValue(String.valueOf(next.avgMaxInterval));
        aWriter.endNode();
        aWriter.endNode();

        aWriter.startNode("processPool");
        // convertAnother chooses whichever registered converter matches the pool data's runtime
        // class and writes its output inside "processPool".
        aContext.convertAnother(next.processPoolData);
        aWriter.endNode();

        aWriter.startNode("systemInfo");
        aContext.convertAnother(next.systemInfo);
        aWriter.endNode();

        // No surrounding node is opened here. ProcessesMonitorDataConverter, for example, writes
        // its own "processes" element.
        aContext.convertAnother(next.workersData);
        aContext.convertAnother(next.processesData);

        aWriter.startNode("database");
        aWriter.startNode("responseTime");
        aWriter.addAttribute("avgMin", formatAverage(next.avgMinDatabaseResponseTime));
        aWriter.addAttribute("avgMid", formatAverage(next.avgMidDatabaseResponseTime));
        aWriter.addAttribute("avgMax", formatAverage(next.avgMaxDatabaseResponseTime));
        // The raw response time may hold the text "timeout", which is copied out as it is. Any
        // other value goes through getDatabaseResponseTime() and the shared average formatting.
        aWriter.addAttribute("current", ("timeout".equals(next.databaseResponseTime) ? "timeout" : formatAverage(next.getDatabaseResponseTime())));
        aWriter.addAttribute("range", next.avgRange.toString().toLowerCase());
        aWriter.endNode();
        aWriter.endNode();

        aWriter.startNode("heap");

        aWriter.startNode("max");
        // The heap figures are written unformatted, as String.valueOf of the stored values, with
        // no units attribute.
        aWriter.setValue(String.valueOf(next.heapMax));
        aWriter.endNode();

        aWriter.startNode("current");
        aWriter.setValue(String.valueOf(next.heapCurrent));
        aWriter.endNode();

        aWriter.startNode("free");
        aWriter.setValue(String.valueOf(next.heapFree));
        aWriter.endNode();

        aWriter.endNode();
    }

    public Object unmarshal(@SuppressWarnings("unused") HierarchicalStreamReader aWriter, @SuppressWarnings("unused") UnmarshallingContext aContext) {
        return null;
    }
}
