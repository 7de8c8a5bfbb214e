/*
 * Writes a WorkerDescriptor's id, name, updated date, both profile sets, resource fetchers and
 * properties as child elements in that order, and reads them back by element name in any order.
 * Name sets become lists of name elements. Fetchers become resourceFetcher elements with id and
 * type attributes and a properties child, and the descriptor's Properties go through toMap into
 * ConverterUtils. Elements the reader does not know are skipped.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Full WorkerDescriptor form, both ways: what a worker sends to register and what the server
 * answers. unmarshal always returns a WorkerDescriptor, also where a subclass converter is asked
 * to read (the server aliases "worker" for the descriptor and its container).
 */
public class WorkerConverterDetails extends AbstractConverter
{
    /**
     * Exact-class match, so subclasses of WorkerDescriptor are not claimed here.
     */
    public boolean canConvert(Class aClass)
    {
        return WorkerDescriptor.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        marshalWorkerDescriptor((WorkerDescriptor)aObject, aWriter, aContext);
    }

    /**
     * Being protected, it can be called by subclass converters to write the same child elements.
     */
    protected void marshalWorkerDescriptor(WorkerDescriptor aDescriptor,
                                           HierarchicalStreamWriter aWriter,
                                           MarshallingContext aContext)
    {
        aWriter.startNode("id");
        aWriter.setValue(String.valueOf(aDescriptor.getID()));
        aWriter.endNode();

        addString(aWriter, "name", aDescriptor.getName());
        addDate(aWriter, "updated", aDescriptor.getUpdated());

        marshalNames(aWriter, "profiles", aDescriptor.getProfiles());
        marshalNames(aWriter, "rcmlProfiles", aDescriptor.getRCMLProfiles());

        aWriter.startNode("resourceFetchers");
        for (ResourceProducerServiceDescriptor fetcher: aDescriptor.getResourceFetchers())
        {
            aWriter.startNode("resourceFetcher");
            // A fetcher without an id gets no id attribute. On reading, getAttribute then returns
            // null, so the null id comes back.
            if (fetcher.getID() != null)
                aWriter.addAttribute("id", fetcher.getID());
            aWriter.addAttribute("type", fetcher.getServiceType());
            ConverterUtils.marshalProperties(fetcher.getProperties(), aWriter);
            aWriter.endNode();
        }
        aWriter.endNode();

        // Only String keys and values survive toMap, since stringPropertyNames ignores other
        // entries, and the defaults of the Properties are included.
        ConverterUtils.marshalProperties(toMap(aDescriptor.getProperties()), aWriter);
    }

    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        // A fresh descriptor is filled field by field, and elements absent from the XML leave its
        // defaults untouched.
        WorkerDescriptor descriptor = new WorkerDescriptor();

        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();

            String nodeName = aReader.getNodeName();

            // Whitespace around the id is trimmed first. An empty or non-numeric id makes
            // Long.parseLong throw NumberFormatException.
            if ("id".equals(nodeName))
                descriptor.setID(Long.parseLong(aReader.getValue().trim()));
            else if ("name".equals(nodeName))
                descriptor.setName(aReader.getValue());
            else if ("updated".equals(nodeName))
                descriptor.setUpdated(parseDate(aReader.getValue()));
            else if ("profiles".equals(nodeName))
                descriptor.setProfiles(unmarshalNames(aReader));
            else if ("rcmlProfiles".equals(nodeName))
                descriptor.setRCMLProfiles(unmarshalNames(aReader));
            else if ("resourceFetchers".equals(nodeName))
                descriptor.setResourceFetchers(unmarshalResourceFetchers(aReader));
            else if ("properties".equals(nodeName))
            {
                Properties properties = new Properties();
                properties.putAll(ConverterUtils.unmarshalProperties(aReader));
                descriptor.setProperties(properties);
            }

            // Every moveDown is balanced by a moveUp, including for unknown elements, which keeps
            // the reader at the descriptor level between children.
            aReader.moveUp();
        }

        return descriptor;
    }

    private static void marshalNames(HierarchicalStreamWriter aWriter, String aTag, Set<String> aNames)
    {
        aWriter.startNode(aTag);
        for (String name: aNames)
        {
            aWriter.startNode("name");
            aWriter.setValue(name);
            aWriter.endNode();
        }
        aWriter.endNode();
    }

    private static Set<String> unmarshalNames(HierarchicalStreamReader aReader)
    {
        // A HashSet drops duplicate names and does not keep document order.
        Set<String> names = new HashSet<>();
        while (aReader.hasMoreChildren())
        {
            // Child element names are not checked, so every child's text is taken as a name.
            aReader.moveDown();
            names.add(aReader.getValue());
            aReader.moveUp();
        }
        return names;
    }

    private static List<ResourceProducerServiceDescriptor> unmarshalResourceFetchers(HierarchicalStreamReader aReader)
    {
        List<ResourceProducerServiceDescriptor> fetchers = new ArrayList<>();
        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();
            // Either attribute may be null when absent, and both are passed on as they are to the
            // fetcher descriptor.
            String id = aReader.getAttribute("id");
            String type = aReader.getAttribute("type");
            Map<String, String> properties = new HashMap<>();
            // Only the first child of a resourceFetcher is read, as its properties, and further
            // children are ignored. Values are turned into Strings with String.valueOf, so a null
            // value becomes the text "null".
            if (aReader.hasMoreChildren())
            {
                aReader.moveDown();
                for (Map.Entry<String, ?> e: ConverterUtils.unmarshalProperties(aReader).entrySet())
                    properties.put(e.getKey(), String.valueOf(e.getValue()));
                aReader.moveUp();
            }
            fetchers.add(new ResourceProducerServiceDescriptor(id, type, properties));
            aReader.moveUp();
        }
        return fetchers;
    }

    private static Map<String, Object> toMap(Properties aProperties)
    {
        Map<String, Object> map = new HashMap<>();
        for (String key: aProperties.stringPropertyNames())
            map.put(key, aProperties.getProperty(key));
        return map;
    }
}
