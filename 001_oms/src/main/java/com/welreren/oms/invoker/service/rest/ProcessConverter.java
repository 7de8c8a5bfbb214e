/*
 * Maps a Process to and from XML for the detailed process view. marshal writes the id, status and
 * priority, an optional worker, four dates, a resources list with optional lock ids, and then the
 * property map. unmarshal walks the child elements in any order and sets the matching field. Two
 * element names differ from the getters: created is written as "scheduled" and started as
 * "activated". On reading, status text goes through parseProcessStatus and dates through parseDate
 * in this class; on writing, status and dates use helpers inherited from AbstractConverter.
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

public class ProcessConverter extends AbstractConverter {

  @SuppressWarnings("unchecked")
  @Override
  public boolean canConvert(Class aClass) {
    return Process.class.equals(aClass);
  }

  @Override
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    Process process = (Process) aObject;

    aWriter.startNode("id");
    aWriter.setValue(String.valueOf(process.getID()));
    aWriter.endNode();

    addProcessStatus(aWriter, "status", process.getStatus());

    aWriter.startNode("priority");
    aWriter.setValue(String.valueOf(process.getPriority()));
    aWriter.endNode();

    // Worker is nullable; the element is omitted rather than written as "null", and unmarshal
    // leaves the field unset when the element is absent.
    if (process.getWorker() != null) {
      aWriter.startNode("worker");
      aWriter.setValue(String.valueOf(process.getWorker()));
      aWriter.endNode();
    }

    addDate(aWriter, "scheduled", process.getCreated());
    addDate(aWriter, "activated", process.getStarted());
    addDate(aWriter, "terminated", process.getTerminated());

    addDate(aWriter, "expires", process.getExpires());

    aWriter.startNode("resources");
    for (ProcessResource resource : process.getResources()) {
      aWriter.startNode("resource");
      // The resource id is the element text and the lock id goes into an attribute, so both fit in
      // one element.
      if (resource.getLockID() != null) aWriter.addAttribute("lockId", String.valueOf(resource.getLockID()));
      aWriter.setValue(resource.getResourceID());
      aWriter.endNode();
    }
    aWriter.endNode();

    // Properties are written last; unmarshal matches by element name and does not depend on this
    // order.
    ConverterUtils.marshalProperties(process.getProperties(), aWriter, aContext);
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
    Process process = new Process();

    // Each pass descends into one child; a child whose name matches none of the branches below is
    // skipped, because the closing moveUp still runs.
    while (aReader.hasMoreChildren()) {
      aReader.moveDown();

      // -- id
      if ("id".equals(aReader.getNodeName())) {
        // Long.parseLong throws NumberFormatException on non-numeric text, and that exception
        // escapes unmarshal; the same holds for priority and worker.
        process.setID(Long.parseLong(aReader.getValue()));
      }

      // -- status
      else if ("status".equals(aReader.getNodeName())) {
        process.setStatus(parseProcessStatus(aReader.getValue()));
      }

      // -- priority
      else if ("priority".equals(aReader.getNodeName())) {
        process.setPriority(Integer.parseInt(aReader.getValue()));
      }

      // -- worker
      else if ("worker".equals(aReader.getNodeName())) {
        process.setWorker(Long.parseLong(aReader.getValue()));
      }

      // -- created
      else if ("scheduled".equals(aReader.getNodeName())) {
        process.setCreated(parseDate(aReader.getValue()));
      }

      // -- started
      else if ("activated".equals(aReader.getNodeName())) {
        process.setStarted(parseDate(aReader.getValue()));
      }

      // -- terminated
      else if ("terminated".equals(aReader.getNodeName())) {
        process.setTerminated(parseDate(aReader.getValue()));
      }

      // -- expires
      else if ("expires".equals(aReader.getNodeName())) {
        process.setExpires(parseDate(aReader.getValue()));
      }

      // -- resources
      else if ("resources".equals(aReader.getNodeName())) {
        // The parsed list replaces whatever list the new Process had; children other than
        // "resource" are stepped over and ignored.
        List<ProcessResource> resources = new ArrayList<>();
        while (aReader.hasMoreChildren()) {
          aReader.moveDown();

          if ("resource".equals(aReader.getNodeName())) {
            ProcessResource resource = new ProcessResource();
            // lockId is only written when the resource holds a lock
            String lockId = aReader.getAttribute("lockId");
            if (lockId != null) resource.setLockID(Long.parseLong(lockId));
            resource.setResourceID(aReader.getValue());
            resources.add(resource);
          }

          aReader.moveUp();
        }

        process.setResources(resources);
      }

      // -- properties
      else if ("properties".equals(aReader.getNodeName())) {
        process.setProperties(ConverterUtils.unmarshalProperties(aReader, aContext));
      }

      // Balances the moveDown at the top of the loop for every branch, including unrecognised
      // names.
      aReader.moveUp();
    }


    return process;
  }

  // -- Helper Methods ---------------------------------------------------------------------------------------------

  protected static @NotNull ProcessStatus parseProcessStatus(@NotNull String aStatusString) {
    // Matching ignores case, and anything other than "scheduled" or "activated" falls through to
    // TERMINATED. So "Activated" gives ACTIVE, while "active", an empty string or a misspelling
    // gives TERMINATED. The accepted words are the element names, not the enum names.
    ProcessStatus status;

    // -- SCHEDULE
    if (aStatusString.equalsIgnoreCase("scheduled")) status = ProcessStatus.SCHEDULED;
    // -- ACTIVE
    else if (aStatusString.equalsIgnoreCase("activated")) status = ProcessStatus.ACTIVE;
    // -- TERMINATED
    else status = ProcessStatus.TERMINATED;

    return status;
  }

  @Override
  protected @Nullable Date parseDate(@NotNull String aDateString) {
    try {
      // A new SimpleDateFormat is created on each call because its instances are not thread-safe
      // and must not be shared across requests. The pattern is day.month.year hour:minute:second
      // in 24-hour time, in the default time zone.
      return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(aDateString);
    }
    catch (ParseException pe) {
      // Unparsable text yields null instead of an exception, so a bad date leaves the field null
      // rather than aborting the whole read.
      return null;
    }
  }
}
