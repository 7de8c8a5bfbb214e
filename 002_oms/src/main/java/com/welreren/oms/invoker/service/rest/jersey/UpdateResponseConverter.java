/*
 * Converts an UpdateResponse to XML and back: an optional defaultAction element, then an actions
 * element that maps process IDs to action strings through ConverterUtils. Reading always returns a
 * response with a non-null action map, even when the actions element is missing.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.ConverterUtils;
import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's answer to a status report:
 * {@code <updateResponse><defaultAction/><actions><action processID>ABORT</action></actions>
 * </updateResponse>}.
 */
public class UpdateResponseConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        return UpdateResponse.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        final UpdateResponse response = (UpdateResponse)aObject;

        // A null default action is left out entirely rather than written empty, so on reading it
        // stays unset.
        if (response.getDefaultAction() != null)
        {
            aWriter.startNode("defaultAction");
            aWriter.setValue(ConverterUtils.getRuntimeProcessActionString(response.getDefaultAction()));
            aWriter.endNode();
        }

        // The actions element is written even when the map is null, as an empty element.
        aWriter.startNode("actions");
        if (response.getActions() != null)
        {
            for (Map.Entry<Long, RuntimeProcessAction> e : response.getActions().entrySet())
            {
                aWriter.startNode("action");
                aWriter.addAttribute("processID", String.valueOf(e.getKey()));
                aWriter.setValue(ConverterUtils.getRuntimeProcessActionString(e.getValue()));
                aWriter.endNode();
            }
        }
        aWriter.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        final UpdateResponse response = new UpdateResponse();
        // The map is attached before parsing, so it is filled in place and is empty, not null,
        // when no action arrives.
        final Map<Long, RuntimeProcessAction> actions = new HashMap<>();
        response.setActions(actions);

        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();

            // The text is trimmed before parsing, so whitespace around the action name is
            // accepted.
            if ("defaultAction".equals(aReader.getNodeName()))
                response.setDefaultAction(ConverterUtils.parseRuntimeProcessAction(aReader.getValue().trim()));
            else if ("actions".equals(aReader.getNodeName()))
            {
                while (aReader.hasMoreChildren())
                {
                    aReader.moveDown();
                    // Repeated processIDs keep the last action, since HashMap.put replaces the
                    // earlier entry. A missing or non-numeric processID makes Long.valueOf throw
                    // NumberFormatException.
                    actions.put(Long.valueOf(aReader.getAttribute("processID")),
                                ConverterUtils.parseRuntimeProcessAction(aReader.getValue().trim()));
                    aReader.moveUp();
                }
            }

            aReader.moveUp();
        }

        return response;
    }
}
