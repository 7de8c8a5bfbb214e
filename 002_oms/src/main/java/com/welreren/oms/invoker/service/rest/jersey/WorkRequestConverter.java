/*
 * Converts WorkRequest objects to and from the XML of a worker poll for XStream. marshal writes an
 * optional workerID element, then a capabilities element that is written even when there are no
 * capabilities, then the request's own properties through ConverterUtils. Each capability carries
 * its correlation ID and available count as attributes, and its properties are written inside it.
 * unmarshal walks the children and matches them by element name, so it reads them in any order,
 * and rebuilds the same structure. toMap turns each property map into the string-keyed map that
 * ConverterUtils takes.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.ConverterUtils;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A worker's poll, POST worker/{id}/getWork:
 * {@code <workRequest><workerID/><capabilities><capability correlationID available><properties/>
 * </capability></capabilities><properties/></workRequest>}.
 */
public class WorkRequestConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        // The match is on the exact class, so this converter does not handle subclasses of
        // WorkRequest.
        return WorkRequest.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        final WorkRequest request = (WorkRequest)aObject;

        // A null worker ID omits the element entirely, and unmarshal then leaves the ID unset
        // instead of parsing an empty value.
        if (request.getWorkerID() != null)
        {
            aWriter.startNode("workerID");
            aWriter.setValue(String.valueOf(request.getWorkerID()));
            aWriter.endNode();
        }

        // Written even for a null set, so a reader always finds the element, possibly with no
        // children.
        aWriter.startNode("capabilities");
        if (request.getCapabilities() != null)
        {
            for (WorkerCapability capability : request.getCapabilities())
            {
                aWriter.startNode("capability");
                // unmarshal reads both attributes back with Integer.parseInt, so their text must
                // be a decimal int for the round trip to work.
                aWriter.addAttribute("correlationID", String.valueOf(capability.getCorrelationID()));
                aWriter.addAttribute("available", String.valueOf(capability.getAvailable()));
                // toMap passes a null properties map through as null instead of an empty map.
                ConverterUtils.marshalProperties(toMap(capability.getProperties()), aWriter);
                aWriter.endNode();
            }
        }
        aWriter.endNode();

        // Request-level properties are a sibling after capabilities; unmarshal matches by name, so
        // this order is not required on input.
        ConverterUtils.marshalProperties(toMap(request.getProperties()), aWriter);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        final WorkRequest request = new WorkRequest();
        // Attached before parsing, so a request with no capabilities element still gets an empty
        // set rather than null.
        final Set<WorkerCapability> capabilities = new HashSet<>();
        request.setCapabilities(capabilities);

        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();

            // The value is trimmed, so surrounding whitespace is accepted; non-numeric text makes
            // Long.valueOf throw NumberFormatException out of unmarshal.
            if ("workerID".equals(aReader.getNodeName()))
                request.setWorkerID(Long.valueOf(aReader.getValue().trim()));
            else if ("capabilities".equals(aReader.getNodeName()))
            {
                // Every child of capabilities is treated as a capability, whatever its element
                // name.
                while (aReader.hasMoreChildren())
                {
                    aReader.moveDown();
                    final WorkerCapability capability = new WorkerCapability();
                    // getAttribute returns null for a missing attribute and Integer.parseInt(null)
                    // throws NumberFormatException, so both attributes are in effect required.
                    capability.setCorrelationID(Integer.parseInt(aReader.getAttribute("correlationID")));
                    capability.setAvailable(Integer.parseInt(aReader.getAttribute("available")));
                    final Properties properties = new Properties();
                    // Only the first child is read, as the property block, whatever its name; the
                    // moveUp below skips any further children.
                    if (aReader.hasMoreChildren())
                    {
                        aReader.moveDown();
                        properties.putAll(ConverterUtils.unmarshalProperties(aReader));
                        aReader.moveUp();
                    }
                    // An empty Properties is set when there is no child, so a parsed capability
                    // never has null properties.
                    capability.setProperties(properties);
                    // HashSet: two capabilities that are equal by WorkerCapability.equals collapse
                    // into one entry.
                    capabilities.add(capability);
                    aReader.moveUp();
                }
            }
            else if ("properties".equals(aReader.getNodeName()))
                request.setProperties(new HashMap<>(ConverterUtils.unmarshalProperties(aReader)));

            // Balances the moveDown at the top of the loop in every branch, which is also how
            // unknown element names are skipped.
            aReader.moveUp();
        }

        // Properties stay null when their element is absent, unlike capabilities, which are at
        // least an empty set.
        return request;
    }

    /**
     * The property writer sorts string keys; values go out as text.
     */
    static Map<String, Object> toMap(Map<?, ?> aProperties)
    {
        // Null in gives null out, so callers can still tell an absent map from an empty one.
        if (aProperties == null)
            return null;

        final Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : aProperties.entrySet())
            map.put(String.valueOf(e.getKey()), e.getValue());
        return map;
    }
}
