/*
 * Answers a GET by listing every process in the status named by the request, using the summary
 * layout of ProcessConverterListed. The List is aliased "processes", so the reply is a processes
 * element holding one process element per match. If the status resolves to null, nothing is
 * written. An empty result list still writes an empty processes element. Exceptions are rethrown
 * unchecked with their message.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.spring.SpringContextLocator;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class ProcessListServlet extends RestServlet {

  private final XStream xStream = XStreamFactory.createSerializer();


  public ProcessListServlet() {
    xStream.registerConverter(new ProcessConverterListed());
    xStream.alias("processes", List.class);
    xStream.alias("process", Process.class);
  }

  @Override
  protected void serveGetRequest(@NotNull PrintWriter aWriter, @NotNull HttpServletRequest aRequest, @NotNull HttpServletResponse aResponse) {
    try {
    	ProcessStatus status = getStatus(aRequest);
    	if (status != null) {
    	    ProcessSearchService service = SpringContextLocator.getContext().getBean(ProcessSearchService.class);
    	    List<Process> processes = service.getByStatus(status);
    	    aWriter.write("\n");
    	    xStream.toXML(processes, aWriter);
    	    aWriter.write("\n");
    	}
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }
}
