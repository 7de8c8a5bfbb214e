/*
 * Converts WorkResponse, the server's reply to a poll, to and from XML for XStream. marshal always
 * writes sleep, shouldShutdown and an entries element. It hands each entry's process to whichever
 * converter XStream has for its runtime class, through the marshalling context. unmarshal reads
 * the children by name in any order and calls back into the context to rebuild each Process. The
 * converter used for Process must therefore read the same shape that the marshaller wrote.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkResponseEntry;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashSet;
import java.util.Set;

/**
 * The answer to a poll:
 * {@code <workResponse><sleep/><shouldShutdown/><entries><entry correlationID><process/></entry>
 * </entries></workResponse>}. The process goes through the converter registered for Process
 * (ProcessConverter).
 */
public class WorkResponseConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        return WorkResponse.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        final WorkResponse response = (WorkResponse)aObject;

        aWriter.startNode("sleep");
        // unmarshal parses this with Long.parseLong, so the text must be a whole number in long
        // range.
        aWriter.setValue(String.valueOf(response.getSleep()));
        aWriter.endNode();

        aWriter.startNode("shouldShutdown");
        // On read, Boolean.parseBoolean gives true only for "true" in any letter case; any other
        // text, including malformed text, reads as false.
        aWriter.setValue(String.valueOf(response.getShouldShutdown()));
        aWriter.endNode();

        aWriter.startNode("entries");
        // A null entry set still produces an empty entries element.
        if (response.getEntries() != null)
        {
            for (WorkResponseEntry entry : response.getEntries())
            {
                aWriter.startNode("entry");
                aWriter.addAttribute("correlationID", String.valueOf(entry.getCorrelationID()));
                // The process gets its own wrapper element so that the reader can step into it
                // before converting.
                aWriter.startNode("process");
                aContext.convertAnother(entry.getProcess());
                aWriter.endNode();
                aWriter.endNode();
            }
        }
        aWriter.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
    {
        final WorkResponse response = new WorkResponse();
        // Attached before parsing, so a response without an entries element gets an empty set, not
        // null.
        final Set<WorkResponseEntry> entries = new HashSet<>();
        response.setEntries(entries);

        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();

            // When sleep or shouldShutdown is absent, the response keeps whatever value a new
            // WorkResponse holds for it.
            if ("sleep".equals(aReader.getNodeName()))
                response.setSleep(Long.parseLong(aReader.getValue().trim()));
            else if ("shouldShutdown".equals(aReader.getNodeName()))
                response.setShouldShutdown(Boolean.parseBoolean(aReader.getValue().trim()));
            else if ("entries".equals(aReader.getNodeName()))
            {
                while (aReader.hasMoreChildren())
                {
                    aReader.moveDown();
                    final WorkResponseEntry entry = new WorkResponseEntry();
                    // A missing correlationID attribute makes Integer.parseInt throw
                    // NumberFormatException.
                    entry.setCorrelationID(Integer.parseInt(aReader.getAttribute("correlationID")));
                    // Steps into the entry's first child, whatever its name, and converts it as a
                    // Process with the entry passed as the parent object.
                    aReader.moveDown();
                    entry.setProcess((Process)aContext.convertAnother(entry, Process.class));
                    aReader.moveUp();
                    // HashSet: entries that are equal by WorkResponseEntry.equals collapse into
                    // one.
                    entries.add(entry);
                    aReader.moveUp();
                }
            }

            // Balances the moveDown of each top-level child; this also skips unknown elements and
            // any of their content.
            aReader.moveUp();
        }

        return response;
    }
}
