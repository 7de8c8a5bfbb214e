/*
 * Writes WorkersMonitorData as a single processWorkers element. Its attributes give the averaged
 * and current worker counts, and it has one worker child per workersData entry. Each worker
 * carries identity attributes and three children: activeConsumers and processesPerMin (each with
 * min, mid and max averages plus the current value), then resourceFetchers with every fetcher's
 * properties. unmarshal builds nothing and returns null.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.monitoring.WorkerMonitorData;
import com.welreren.oms.invoker.service.info.monitoring.WorkersMonitorData;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

public class WorkersMonitorDataConverter extends AbstractConverter {

    public boolean canConvert(Class aClass) {
        return WorkersMonitorData.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        WorkersMonitorData e = (WorkersMonitorData) aObject;

        aWriter.startNode("processWorkers");
        // The writer requires attributes to be added right after startNode and before any child
        // node, so the workers are written only after all of them.
        aWriter.addAttribute("avgMin", formatAverage(e.avgMinWorkers));
        aWriter.addAttribute("avgMid", formatAverage(e.avgMidWorkers));
        aWriter.addAttribute("avgMax", formatAverage(e.avgMaxWorkers));
        aWriter.addAttribute("current", String.valueOf(e.workersCount));
        // The range is lowercased, so a range printing as WEEK is written as week.
        aWriter.addAttribute("range", e.avgRange.toString().toLowerCase());
        // Workers appear in the iteration order of the workersData map's values.
        for (WorkerMonitorData workerData: e.workersData.values()) {
            marshalWorker(workerData, aWriter, aContext);
        }
        aWriter.endNode();
    }

    
    private void marshalWorker(WorkerMonitorData aWorker, final HierarchicalStreamWriter aWriter,
                               final MarshallingContext aContext) {

        aWriter.startNode("worker");

        aWriter.addAttribute("id", String.valueOf(aWorker.id));
        // String.valueOf turns a null name, ip or version into the text null. serviceType and
        // registryType are passed as they are.
        aWriter.addAttribute("name", String.valueOf(aWorker.name));
        aWriter.addAttribute("ip", String.valueOf(aWorker.ip));
        aWriter.addAttribute("version", String.valueOf(aWorker.version));
        
        aWriter.addAttribute("maxConsumers", String.valueOf(aWorker.maxConsumers));
        aWriter.addAttribute("serviceType", aWorker.serviceType);
        aWriter.addAttribute("registryType", aWorker.registryType);

        aWriter.startNode("activeConsumers");
        aWriter.addAttribute("avgMin", formatAverage(aWorker.consumersAvgMin));
        aWriter.addAttribute("avgMid", formatAverage(aWorker.consumersAvgMid));
        aWriter.addAttribute("avgMax", formatAverage(aWorker.consumersAvgMax));
        aWriter.addAttribute("current", String.valueOf(aWorker.activeConsumers));
        // This element and processesPerMin both take their range from the worker's own avgRange.
        aWriter.addAttribute("range", aWorker.avgRange.toString().toLowerCase());
        aWriter.endNode();
        
        aWriter.startNode("processesPerMin");
        aWriter.addAttribute("avgMin", formatAverage(aWorker.ppmAvgMin));
        aWriter.addAttribute("avgMid", formatAverage(aWorker.ppmAvgMid));
        aWriter.addAttribute("avgMax", formatAverage(aWorker.ppmAvgMax));
        // The current rate goes through formatAverage like the averages, whereas the current
        // consumer count above uses String.valueOf.
        aWriter.addAttribute("current", formatAverage(aWorker.processesPerMin));
        aWriter.addAttribute("range", aWorker.avgRange.toString().toLowerCase());
        aWriter.endNode();

        // resourceFetchers is written even when the worker has no fetchers, leaving an empty
        // element.
        aWriter.startNode("resourceFetchers");
        for (ResourceProducerServiceDescriptor fetcher: aWorker.resourceFetchers) {
            aWriter.startNode("resourceFetcher");

            aWriter.addAttribute("id", fetcher.getID());
            aWriter.addAttribute("serviceType", fetcher.getServiceType());
            // After the id and serviceType attributes, each fetcher property is handed to
            // addString as key and value, in the property map's iteration order.
            for (Map.Entry<String, String> entry: fetcher.getProperties().entrySet()) {
                addString(aWriter, entry.getKey(), entry.getValue());
            }
            
            aWriter.endNode();
        }
        aWriter.endNode();
        
        // Closes worker. resourceFetchers was closed just above, so every startNode in this method
        // is matched.
        aWriter.endNode();

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
        return null;
    }
}
