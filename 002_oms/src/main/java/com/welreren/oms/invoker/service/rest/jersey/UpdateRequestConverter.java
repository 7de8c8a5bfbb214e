/*
 * Turns an UpdateRequest into an updates element followed by the request's properties, and back.
 * Writing maps each ProcessUpdate's ID, status and waiting time to attributes, with its properties
 * as a child built through WorkRequestConverter.toMap and ConverterUtils. Reading walks the
 * children by name, ignores unknown ones and always returns a request with a non-null update set.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.ConverterUtils;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A worker's status report, POST process-list/updateStatus:
 * {@code <updateRequest><updates><update processID status waitForNextUpdate><properties/>
 * </update></updates><properties/></updateRequest>}.
 */
public class UpdateRequestConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        return UpdateRequest.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        final UpdateRequest request = (UpdateRequest)aObject;

        aWriter.startNode("updates");
        // A null update collection still writes an empty updates element.
        if (request.getUpdates() != null)
        {
            for (ProcessUpdate update : request.getUpdates())
            {
                aWriter.startNode("update");
                aWriter.addAttribute("processID", String.valueOf(update.getProcessID()));
                aWriter.addAttribute("status", ConverterUtils.getRuntimeProcessStatusString(update.getStatus()));
                aWriter.addAttribute("waitForNextUpdate", String.valueOf(update.getWaitForNextUpdate()));
                ConverterUtils.marshalProperties(WorkRequestConverter.toMap(update.getProperties()), aWriter);
                aWriter.endNode();
            }
        }
        aWriter.endNode();

        ConverterUtils.marshalProperties(WorkRequestConverter.toMap(request.getProperties()), aWriter);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        final UpdateRequest request = new UpdateRequest();
        // The set is attached before reading, so a request with no updates element still carries
        // an empty set rather than null.
        final Set<ProcessUpdate> updates = new HashSet<>();
        request.setUpdates(updates);

        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();

            if ("updates".equals(aReader.getNodeName()))
            {
                while (aReader.hasMoreChildren())
                {
                    aReader.moveDown();
                    // processID and waitForNextUpdate are required: a missing or non-numeric value
                    // makes Long.parseLong throw NumberFormatException.
                    final ProcessUpdate update = new ProcessUpdate(
                            Long.parseLong(aReader.getAttribute("processID")),
                            ConverterUtils.parseRuntimeProcessStatus(aReader.getAttribute("status")));
                    update.setWaitForNextUpdate(Long.parseLong(aReader.getAttribute("waitForNextUpdate")));
                    // Only the first child of an update is read, and it is taken as the properties
                    // block. Without one, setProperties is not called.
                    if (aReader.hasMoreChildren())
                    {
                        aReader.moveDown();
                        update.setProperties(new HashMap<>(ConverterUtils.unmarshalProperties(aReader)));
                        aReader.moveUp();
                    }
                    updates.add(update);
                    aReader.moveUp();
                }
            }
            else if ("properties".equals(aReader.getNodeName()))
                request.setProperties(new HashMap<>(ConverterUtils.unmarshalProperties(aReader)));

            // Matching each moveDown with this moveUp returns the reader to the request level
            // before the next child, also for unknown children.
            aReader.moveUp();
        }

        return request;
    }
}
