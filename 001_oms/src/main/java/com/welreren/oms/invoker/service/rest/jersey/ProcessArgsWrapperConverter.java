/*
 * XStream converter between ProcessArgsWrapper and the child elements of its XML element. marshal
 * writes each scalar only when it is set, then a resources element with one resource child per
 * entry, then the properties through ConverterUtils. unmarshal reads children by name in any order
 * and skips unknown names. Properties are handed to ConverterUtils in both directions. The
 * resources register it under the alias "process".
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.ConverterUtils;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessArgsWrapperConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        // Exact class match, so subclasses of ProcessArgsWrapper are not handled here.
        return ProcessArgsWrapper.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        final ProcessArgsWrapper argsWrapper = (ProcessArgsWrapper)aObject;

        // Null scalars are left out, so reading the XML back leaves the same fields null.
        if (argsWrapper.getPriority() != null)
        {
            aWriter.startNode("priority");
            aWriter.setValue(String.valueOf(argsWrapper.getPriority()));
            aWriter.endNode();
        }

        if (argsWrapper.getProtractTime() != null)
        {
            aWriter.startNode("protractTime");
            aWriter.setValue(String.valueOf(argsWrapper.getProtractTime()));
            aWriter.endNode();
        }

        if (argsWrapper.getWorkerId() != null)
        {
            aWriter.startNode("workerId");
            aWriter.setValue(String.valueOf(argsWrapper.getWorkerId()));
            aWriter.endNode();
        }

        // getResources never returns null, so a resources element is written even when there are
        // no resources, as an empty element.
        final List<String> resources = argsWrapper.getResources();
        if (resources != null)
        {
            aWriter.startNode("resources");
            for(String resource : resources)
            {
                aWriter.startNode("resource");
                aWriter.setValue(resource);
                aWriter.endNode();
            }
            aWriter.endNode();
        }

        // The properties are always marshalled as well, possibly as an empty map, because
        // getProperties creates one when none is set.
        final Map<String, ?> properties = argsWrapper.getProperties();
        if (properties != null)
            ConverterUtils.marshalProperties(properties, aWriter, aContext);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        ProcessArgsWrapper argsWrapper = new ProcessArgsWrapper();
        while(aReader.hasMoreChildren())
        {
            aReader.moveDown();

            if ("priority".equals(aReader.getNodeName()))
            {
                // A non-numeric value, or one outside the int range such as 3000000000, makes
                // Integer.parseInt throw NumberFormatException.
                argsWrapper.setPriority(Integer.parseInt(aReader.getValue()));
            }
            else if ("protractTime".equals(aReader.getNodeName()))
            {
                argsWrapper.setProtractTime(Long.parseLong(aReader.getValue()));
            }
            else if ("workerId".equals(aReader.getNodeName()))
            {
                argsWrapper.setWorkerId(Long.parseLong(aReader.getValue()));
            }
            else if ("resources".equals(aReader.getNodeName()))
            {
                // Only children named resource are collected. Any other child inside resources is
                // still entered and left, but its value is ignored.
                List<String> resources = new ArrayList<>();

                while(aReader.hasMoreChildren())
                {
                    aReader.moveDown();

                    if ("resource".equals(aReader.getNodeName()))
                        resources.add(aReader.getValue());

                    aReader.moveUp();
                }

                argsWrapper.setResources(resources);
            }
            else if ("properties".equals((aReader.getNodeName())))
            {
                argsWrapper.setProperties(ConverterUtils.unmarshalProperties(aReader, aContext));
            }

            // Each moveDown needs a matching moveUp, for unknown element names too; otherwise the
            // reader loses its place in the tree.
            aReader.moveUp();
        }

        return argsWrapper;
    }
}
