/*
 * Converts a Process to and from XML for XStream. marshal writes id, status, priority, an optional
 * worker, up to four optional dates, the resource list and the sorted properties as child
 * elements. unmarshal reads them back into a new Process in any order. Status and date writing use
 * the AbstractConverter helpers, and the status words match parseProcessStatus. Date parsing is
 * overridden to build a new SimpleDateFormat per call, so reading needs no lock, while writing
 * dates still goes through the shared formatter.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessResource;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessConverter extends AbstractConverter
{
    //----------------------------------------------------------------------------------------------
    //
    //  canConvert()
    //
    //==============================================================================================

    @Override
    public boolean canConvert(@Nullable Class aClass)
    {
        // Exact class match, so subclasses of Process are not handled here; a null argument gives
        // false.
        return Process.class.equals(aClass);
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  marshal()
    //
    //==============================================================================================

    @Override
    public void marshal(@NotNull Object aObject,
                        @NotNull HierarchicalStreamWriter aWriter,
                        @NotNull MarshallingContext aContext)
    {
        Process process = (Process)aObject;

        aWriter.startNode("id");
        aWriter.setValue(String.valueOf(process.getID()));
        aWriter.endNode();

        // Written through addProcessStatus, so ACTIVE appears as "activated".
        addProcessStatus(aWriter, "status", process.getStatus());

        aWriter.startNode("priority");
        aWriter.setValue(String.valueOf(process.getPriority()));
        aWriter.endNode();

        // Written only when getWorker() is not null, as its String.valueOf form, which unmarshal
        // reads back with Long.parseLong.
        if (process.getWorker() != null)
        {
            aWriter.startNode("worker");
            aWriter.setValue(String.valueOf(process.getWorker()));
            aWriter.endNode();
        }

        // Element names differ from the getters: created is written as scheduled and started as
        // activated. Null dates produce no element.
        addDate(aWriter, "scheduled", process.getCreated());
        addDate(aWriter, "activated", process.getStarted());
        addDate(aWriter, "terminated", process.getTerminated());
        addDate(aWriter, "expires", process.getExpires());

        // resources is always written, empty when there are none; a null list from getResources()
        // would throw NullPointerException in the loop.
        aWriter.startNode("resources");

        for (ProcessResource r: process.getResources())
        {
            aWriter.startNode("resource");
            // A negative lock ID omits the attribute, and unmarshal turns a missing attribute into
            // -1, so any negative value reads back as -1. For example lock 7 on resource R gives
            // <resource lockId="7">R</resource>.
            if (r.getLockID() >= 0)
                aWriter.addAttribute("lockId", String.valueOf(r.getLockID()));
            aWriter.setValue(r.getResourceID());
            aWriter.endNode();
        }

        aWriter.endNode();

        // Written last, and skipped entirely when the map is null.
        ConverterUtils.marshalProperties(process.getProperties(), aWriter);
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  unmarshal()
    //
    //==============================================================================================

    @Override
    @NotNull
    public Object unmarshal(@NotNull HierarchicalStreamReader aReader,
                            @NotNull UnmarshallingContext aContext)
    {
        // Fields whose elements are absent keep whatever the no-argument constructor set.
        Process process = new Process();

        // Children are matched by name in any order, and unknown names are skipped.
        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();

            // Long.parseLong and Integer.parseInt throw NumberFormatException on non-numeric text
            // such as an empty id, failing the whole read, whereas a bad date only becomes null.
            if ("id".equals(aReader.getNodeName()))
                process.setID(Long.parseLong(aReader.getValue()));
            else if ("status".equals(aReader.getNodeName()))
                process.setStatus(parseProcessStatus(aReader.getValue()));
            else if ("priority".equals(aReader.getNodeName()))
                process.setPriority(Integer.parseInt(aReader.getValue()));
            else if ("worker".equals(aReader.getNodeName()))
                process.setWorker(Long.parseLong(aReader.getValue()));
            else if ("scheduled".equals(aReader.getNodeName()))
                process.setCreated(parseDate(aReader.getValue()));
            else if ("activated".equals(aReader.getNodeName()))
                process.setStarted(parseDate(aReader.getValue()));
            else if ("terminated".equals(aReader.getNodeName()))
                process.setTerminated(parseDate(aReader.getValue()));
            else if ("expires".equals(aReader.getNodeName()))
                process.setExpires(parseDate(aReader.getValue()));
            else if ("resources".equals(aReader.getNodeName()))
            {
                List<ProcessResource> resources = new ArrayList<ProcessResource>();

                while (aReader.hasMoreChildren())
                {
                    aReader.moveDown();

                    if ("resource".equals(aReader.getNodeName()))
                    {
                        // A missing lockId attribute gives null and maps to -1, the value marshal
                        // omits.
                        String lockIdStr = aReader.getAttribute("lockId");
                        resources.add(new ProcessResource(aReader.getValue(),
                            lockIdStr == null ? -1 : Long.parseLong(lockIdStr)));
                    }

                    aReader.moveUp();
                }

                // The freshly built list replaces whatever resources the new Process held.
                process.setResources(resources);
            }
            else if ("properties".equals(aReader.getNodeName()))
                process.setProperties(ConverterUtils.unmarshalProperties(aReader));

            // Paired with the moveDown above for every child, skipped ones included.
            aReader.moveUp();
        }

        return process;
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  parseProcessStatus()
    //
    //==============================================================================================

    @NotNull
    protected ProcessStatus parseProcessStatus(@NotNull String aStatusString)
    {
        // Inverse of addProcessStatus for SCHEDULED and ACTIVE, ignoring case. Any other text,
        // "terminated" or an unknown word alike, gives TERMINATED, e.g. "Activated" maps to ACTIVE
        // and "paused" to TERMINATED.
        if (aStatusString.equalsIgnoreCase("scheduled"))
            return ProcessStatus.SCHEDULED;
        else if (aStatusString.equalsIgnoreCase("activated"))
            return ProcessStatus.ACTIVE;
        else
            return ProcessStatus.TERMINATED;
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  parseDate()
    //
    //==============================================================================================

    @Override
    @Nullable
    protected Date parseDate(@NotNull String aDateString)
    {
        try
        {
            // A new formatter per call keeps parsing free of the base class lock. It uses the same
            // pattern and lenient default as the shared one, and text that does not match still
            // gives null.
            return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(aDateString);
        }
        catch (ParseException aException)
        {
            return null;
        }
    }

    //==============================================================================================

}
