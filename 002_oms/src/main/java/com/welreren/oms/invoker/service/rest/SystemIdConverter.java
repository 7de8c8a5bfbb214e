/*
 * Converts a SystemIdHolder to and from XStream text. Only that exact class is accepted, and the
 * value is written as the node's decimal text and read back after trimming whitespace.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.system.SystemIdHolder;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * {@code <id>n</id>}, the reply of POST system/id.
 */
public class SystemIdConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        return SystemIdHolder.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        aWriter.setValue(String.valueOf(((SystemIdHolder)aObject).getValue()));
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        // Trimming lets indented or line-broken text parse. An empty or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        return new SystemIdHolder(Long.parseLong(aReader.getValue().trim()));
    }
}
