/*
 * REST resource at /process-search that answers a search with the matching processes as XML. It
 * builds a ProcessSearchQuery holding only an id, runs it through ProcessSearchService, and writes
 * the resulting list with processes and process elements. The XStream setup matches the process
 * list resource.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.process.ProcessSearchQuery;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessSearchServiceException;
import com.welreren.oms.invoker.service.rest.ProcessConverterListed;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.Writer;
import java.util.List;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
@Path("/process-search")
@Singleton
public class ProcessSearchObject extends BaseJerseyObject
{
    private final XStream xStream = XStreamFactory.createSerializer();

    public ProcessSearchObject()
    {
        xStream.registerConverter(new ProcessConverterListed());
        xStream.alias("processes", List.class);
        xStream.alias("process", com.welreren.oms.invoker.service.process.Process.class);
    }
    
    // Searches for processes by the process id given in the query string.
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public Response getProcessesList(
            @QueryParam("query") long aProcessId)
                    throws ProcessSearchServiceException
    {
        // The parameter is a primitive long with no default, so an absent query parameter arrives
        // as 0 and the search runs for id 0.
        final ProcessSearchQuery query = new ProcessSearchQuery();
        query.setID(aProcessId);
        
        final ProcessSearchService service = getBean(ProcessSearchService.class);
        // The search runs before the response is built, so its exceptions get an error status from
        // the exception mapper.
        final List<com.welreren.oms.invoker.service.process.Process> list  = service.getByQuery(query);

        return createResponse(new ResponseWriter()
        {
            @Override
            public void write(@NotNull Writer aWriter)
            {
                // Runs while the body streams. A failure here shows up as stack trace text inside
                // a 200 response.
                xStream.toXML(list, aWriter);
            }
        });
    }
}
