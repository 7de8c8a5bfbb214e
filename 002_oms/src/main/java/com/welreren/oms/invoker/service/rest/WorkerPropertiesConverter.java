/*
 * Writes each string property as a property element with a name attribute, passing names and
 * values through ConverterUtils.toXMLSafeString. Reading goes through the shared ConverterUtils
 * properties reader into a new Properties object.
 */
package com.welreren.oms.invoker.service.rest;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A worker's Properties as {@code <properties><property name="k">v</property>...</properties>},
 * the body of PUT worker/{id}.
 */
public class WorkerPropertiesConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        // Matches only java.util.Properties itself, not its subclasses.
        return Properties.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        Properties properties = (Properties)aObject;
        // stringPropertyNames skips entries whose key or value is not a String, and it includes
        // keys from the default list.
        List<String> keys = new ArrayList<>(properties.stringPropertyNames());
        // Sorting makes the same properties always give the same XML, whatever the hash order.
        Collections.sort(keys);

        for (String key: keys)
        {
            aWriter.startNode("property");
            aWriter.addAttribute("name", ConverterUtils.toXMLSafeString(key));
            aWriter.setValue(ConverterUtils.toXMLSafeString(properties.getProperty(key)));
            aWriter.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        Properties properties = new Properties();
        properties.putAll(ConverterUtils.unmarshalProperties(aReader));
        return properties;
    }
}
