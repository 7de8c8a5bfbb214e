/*
 * Serializes a ProcessesMonitorData snapshot into a "processes" XML element; it is registered with
 * XStream and only writes, never reads. marshal first writes one summary child per process status
 * (scheduled, activated, terminated), then a "processesDetails" block with one "process" element
 * per named group. Each status and each group entry carries the same five attributes: avgMin,
 * avgMid, avgMax, current and range. Missing averages or counts come out as zero instead of being
 * left out. The averages are formatted by the decimal format inherited from AbstractConverter.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.monitoring.ProcessNamedGroup;
import com.welreren.oms.invoker.service.info.monitoring.ProcessesMonitorData;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.system.AverageMonitorDataBuilder;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ProcessesMonitorDataConverter extends AbstractConverter {

    /**
     * Matches only the exact ProcessesMonitorData class, so a subclass instance would not be
     * picked up by this converter.
     */
    public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
        return ProcessesMonitorData.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        ProcessesMonitorData next = (ProcessesMonitorData) aObject;

        // The converter opens its own wrapper node, so a caller can pass this object to
        // convertAnother without adding a surrounding element.
        aWriter.startNode("processes");

        // The tag names differ from the enum names in one case: ACTIVE is written as "activated",
        // the same word RestServlet.getStatus maps back to ACTIVE.
        marshalStatus("scheduled", ProcessStatus.SCHEDULED, next, aWriter);
        marshalStatus("activated", ProcessStatus.ACTIVE, next, aWriter);
        marshalStatus("terminated", ProcessStatus.TERMINATED, next, aWriter);

        aWriter.startNode("processesDetails");

        // Group elements come out in the iteration order of the processGroups map's values, and
        // each one is written by marshalGroup inside the still-open "processesDetails" node.
        for (ProcessNamedGroup group : next.processGroups.values()) {
            marshalGroup(group, aWriter, aContext);
        }

        aWriter.endNode();

        aWriter.endNode();
    }

    private void marshalStatus(String aTagName,
                               ProcessStatus aStatus,
                               ProcessesMonitorData aData,
                               HierarchicalStreamWriter aWriter) {
        aWriter.startNode(aTagName);

        // The three average maps may lack an entry for a status, and formatAverage turns such a
        // null into 0.
        aWriter.addAttribute("avgMin", formatAverage(aData.processesAvgMin.get(aStatus)));
        aWriter.addAttribute("avgMid", formatAverage(aData.processesAvgMid.get(aStatus)));
        aWriter.addAttribute("avgMax", formatAverage(aData.processesAvgMax.get(aStatus)));
        // A status with no entry in the processes map reports "0" rather than being skipped.
        aWriter.addAttribute("current", aData.processes.get(aStatus) != null ? String.valueOf(aData.processes.get(aStatus)) : "0");
        // The range enum is written in lower case; for example, a constant named HOUR becomes
        // "hour".
        aWriter.addAttribute("range", aData.avgRange.toString().toLowerCase());

        aWriter.endNode();
    }

    private void marshalGroup(ProcessNamedGroup aGroup, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        aWriter.startNode("process");

        aWriter.addAttribute("name", aGroup.name);

        // A group reports two metrics, scheduled processes and available workers, and both share
        // the group's single avgRange.
        marshalNode("scheduled",
                    aGroup.scheduled,
                    aGroup.scheduledAvgMin,
                    aGroup.scheduledAvgMid,
                    aGroup.scheduledAvgMax,
                    aGroup.avgRange,
                    aWriter);

        marshalNode("availableWorkers",
                    aGroup.workers,
                    aGroup.workersAvgMin,
                    aGroup.workersAvgMid,
                    aGroup.workersAvgMax,
                    aGroup.avgRange,
                    aWriter);

        aWriter.endNode();
    }

    /**
     * This writes one metric element with the same attribute layout that marshalStatus uses. The
     * averages arrive as primitive doubles, so after boxing they are never null when passed to
     * formatAverage.
     */
    private void marshalNode(String aTagName,
                             long aValue,
                             double aMin,
                             double aMid,
                             double aMax,
                             AverageMonitorDataBuilder.Range aRange,
                             HierarchicalStreamWriter aWriter) {
        aWriter.startNode(aTagName);
        aWriter.addAttribute("avgMin", formatAverage(aMin));
        aWriter.addAttribute("avgMid", formatAverage(aMid));
        aWriter.addAttribute("avgMax", formatAverage(aMax));
        aWriter.addAttribute("current", String.valueOf(aValue));
        aWriter.addAttribute("range", aRange.toString().toLowerCase());
        aWriter.endNode();
    }

    /**
     * A null average is treated as 0 before formatting, so the output never contains "null".
     */
    private String formatAverage(Double aAverage) {
        return getAverageDecimalFormat().format(aAverage == null ? 0D : aAverage);
    }

    /**
     * Reading this XML back is not supported, and the method always yields null.
     */
    public Object unmarshal(@SuppressWarnings("unused") HierarchicalStreamReader aWriter, @SuppressWarnings("unused") UnmarshallingContext aContext) {
        return null;
    }
}
