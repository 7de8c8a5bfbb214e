/*
 * Reads an EOMSWrapper from XML by inspecting its single child element and converting that child
 * to the type its element name selects. The converted object becomes the wrapper's content.
 * Writing is not supported, because marshal always throws.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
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

public class EOMSWrapperConverter extends AbstractConverter {

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean canConvert(Class aClass) {
    // Exact class match, so subclasses of EOMSWrapper are not handled by this converter.
    return EOMSWrapper.class.equals(aClass);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
    EOMSWrapper wrapper = new EOMSWrapper();
    // Steps into the first child of the wrapper element; only that one child is read, and any
    // further siblings are left unread.
    aReader.moveDown();

    String nodeName = aReader.getNodeName();
    // The element name picks the target type: a "workers" child is converted as a List and a
    // "properties" child as Properties. A name not listed here throws IllegalStateException and
    // aborts the whole read.
    if ("worker".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, WorkerDescriptor.class));
    else if ("process".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, Process.class));
    else if ("workers".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, List.class));
    else if ("properties".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, Properties.class));
    else if ("workRequest".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, WorkRequest.class));
    else if ("workResponse".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, WorkResponse.class));
    else if ("updateRequest".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, UpdateRequest.class));
    else if ("updateResponse".equals(nodeName)) wrapper.setContent(aContext.convertAnother(wrapper, UpdateResponse.class));
    else throw new IllegalStateException("unknown node name[" + nodeName + "]");

    // Returns the reader to the wrapper element, since every moveDown must be balanced before the
    // converter hands control back to XStream.
    aReader.moveUp();

    return wrapper;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    throw new IllegalStateException("this class can be used for unmarshaling only");
  }

}
