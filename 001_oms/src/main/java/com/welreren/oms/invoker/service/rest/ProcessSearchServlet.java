/*
 * Answers a GET whose query is a process id and writes the matches as a processes list in the
 * ProcessConverterListed layout. It builds a ProcessSearchQuery with that id and runs it through
 * the ProcessSearchService bean. A missing, empty or non-numeric query writes nothing at all. A
 * valid id with no matches writes an empty list.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessSearchQuery;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.spring.SpringContextLocator;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet can be used for search of just one process by ID of its Instance. In case when processes not found
 * servlet returns empty list
 */
public class ProcessSearchServlet extends RestServlet {

    private final XStream xStream = XStreamFactory.createSerializer();


    public ProcessSearchServlet() {
        xStream.registerConverter(new ProcessConverterListed());
        xStream.alias("processes", List.class);
        xStream.alias("process", Process.class);
    }

    /**
     * Parses the whole text from getQuery as a long: "42" gives 42, while text such as "id=42"
     * fails to parse and gives UNKNOWN_ID.
     */
    private long getSearchID(@NotNull HttpServletRequest aRequest) {
        try {
            String query = getQuery(aRequest);
            if (query != null && !query.isEmpty()) {
                return Long.parseLong(query);
            }
        } catch (Throwable e) {
            // an unparsable query counts as no search id
        }
        return UNKNOWN_ID;
    }

    @Override
    protected void serveGetRequest(PrintWriter writer, HttpServletRequest aRequest, HttpServletResponse response) {
        try {
            long processId = getSearchID(aRequest);
            // A parsed id equal to UNKNOWN_ID cannot be told apart from a failed parse, so it also
            // skips the search.
            if (processId != UNKNOWN_ID) {
                ProcessSearchQuery query = new ProcessSearchQuery();
                query.setID(processId);
                ProcessSearchService service = SpringContextLocator.getContext().getBean(ProcessSearchService.class);
                List<Process> processes = service.getByQuery(query);
                writer.write("\n");
                xStream.toXML(processes, writer);
                writer.write("\n");
            }
        } catch (Throwable e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
