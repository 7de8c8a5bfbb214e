/*
 * Reads the EOMSWrapper root for XStream and refuses to write it. It steps into the root's first
 * child, chooses the content type from that child's element name, and lets XStream convert the
 * child with whatever converter handles that type. The result is stored in a new wrapper, which
 * AbstractRestXMLService registers under the "eoms" alias and unwraps in readResponse.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.system.SystemIdHolder;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;
import java.util.Properties;

public class EOMSWrapperConverter extends AbstractConverter
{
    //----------------------------------------------------------------------------------------------
    //
    //  canConvert()
    //
    //==============================================================================================

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class aClass)
    {
        // Exact class match, so subclasses of EOMSWrapper are not handled here.
        return EOMSWrapper.class.equals(aClass);
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  unmarshal()
    //
    //==============================================================================================

    public Object unmarshal(HierarchicalStreamReader aReader,
                            UnmarshallingContext aContext)
    {
        EOMSWrapper wrapper = new EOMSWrapper();

        // Only the first child of the root is read; any further children are never visited before
        // the wrapper is returned.
        aReader.moveDown();

        final String nodeName = aReader.getNodeName();

        // The element name decides the target type, e.g. <workers> is converted as a List and <id>
        // as SystemIdHolder, with the wrapper passed as the parent object. Any other name throws
        // IllegalStateException.
        if ("worker".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, WorkerDescriptor.class));
        else if ("process".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, Process.class));
        else if ("workers".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, List.class));
        else if ("properties".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, Properties.class));
        else if ("workRequest".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, WorkRequest.class));
        else if ("workResponse".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, WorkResponse.class));
        else if ("updateRequest".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, UpdateRequest.class));
        else if ("updateResponse".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, UpdateResponse.class));
        else if ("id".equals(nodeName))
            wrapper.setContent(aContext.convertAnother(wrapper, SystemIdHolder.class));
        else
            throw new IllegalStateException("unknown node name[" + nodeName + "]");

        // Moves back to the root so XStream can close the root element.
        aReader.moveUp();

        return wrapper;
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  marshal()
    //
    //==============================================================================================

    public void marshal(Object aObject,
                        HierarchicalStreamWriter aWriter,
                        MarshallingContext aContext)
    {
        // Any attempt to serialize an EOMSWrapper, e.g. handing one to setEntity, ends here with
        // IllegalStateException.
        throw new IllegalStateException("this class can be used for unmarshalling only");
    }

    //==============================================================================================

}
