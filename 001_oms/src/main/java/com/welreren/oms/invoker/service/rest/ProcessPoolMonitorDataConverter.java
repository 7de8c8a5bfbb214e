/*
 * Writes ProcessPoolMonitorData as XML for monitoring replies. The output holds the pool size, a
 * freeCells element whose attributes carry the averaged and current free-cell counts and the
 * averaging range, the pool type, an optional filter and an optional list of per-node data. Node
 * entries are converted through the marshalling context. When a node value is handled by this
 * converter, it repeats the same layout nested inside its node element.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ProcessPoolMonitorDataConverter extends AbstractConverter {

  @SuppressWarnings("unchecked")
  @Override
  public boolean canConvert(Class aClass) {
    return ProcessPoolMonitorData.class.equals(aClass);
  }

  @Override
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    ProcessPoolMonitorData data = (ProcessPoolMonitorData)aObject;

    // -- pool data
    aWriter.startNode("size");
    aWriter.setValue(String.valueOf(data.size));
    aWriter.endNode();

    aWriter.startNode("freeCells");
    {
      aWriter.addAttribute("avgMin", formatAverage(data.avgMinFree));
      aWriter.addAttribute("avgMid", formatAverage(data.avgMidFree));
      aWriter.addAttribute("avgMax", formatAverage(data.avgMaxFree));
      aWriter.addAttribute("current", String.valueOf(data.freeCells));
      // Written in lower case however avgRange prints itself.
      aWriter.addAttribute("range", data.avgRange.toString().toLowerCase());
    }
    aWriter.endNode();

    aWriter.startNode("type");
    aWriter.setValue(data.type);
    aWriter.endNode();

    // -- local/global filter
    if (data.filter != null) {
      aWriter.startNode("filter");
      aWriter.setValue(data.filter);
      aWriter.endNode();
    }

    // -- cluster nodes
    if (data.nodes != null) {
      aWriter.startNode("nodes");
      // Only the map's values are written, in the map's iteration order; the keys do not appear in
      // the output.
      for (ProcessPoolMonitorData nodeData : data.nodes.values()) {
        aWriter.startNode("node");
        {
          aContext.convertAnother(nodeData);
        }
        aWriter.endNode();
      }
      aWriter.endNode();
    }
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
    return null;
  }
}
