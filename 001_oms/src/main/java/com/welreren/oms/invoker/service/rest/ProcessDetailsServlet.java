/*
 * Answers a GET for one process by id and writes it as a "process" element in the full
 * ProcessConverter layout. The process is looked up through the ProcessSearchService bean from the
 * Spring context. If there is no usable id or no match, nothing is written. Any exception is
 * rethrown unchecked.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.spring.SpringContextLocator;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class ProcessDetailsServlet extends RestServlet {

  private static final long serialVersionUID = 1l;

  /**
   * One serializer per servlet instance; it is configured once in the constructor and then reused
   * for every request.
   */
  private final XStream xStream = XStreamFactory.createSerializer();

  public ProcessDetailsServlet() {
    // Registering the converter makes Process objects use its element layout instead of XStream's
    // default field reflection.
    xStream.registerConverter(new ProcessConverter());
    xStream.alias("process", Process.class);
  }

  @Override
  protected void serveGetRequest(@NotNull PrintWriter aWriter, @NotNull HttpServletRequest aRequest, @NotNull HttpServletResponse aResponse) {
    try {
      long id = getID(aRequest);
      // When getID yields UNKNOWN_ID the service is not queried and the response body stays empty.
      if (id != UNKNOWN_ID) {
        ProcessSearchService service = SpringContextLocator.getContext().getBean(ProcessSearchService.class);
        Process process = service.getByID(id);
        if (process != null) {
          aWriter.write("\n");
          xStream.toXML(process, aWriter);
          aWriter.write("\n");
        }
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
