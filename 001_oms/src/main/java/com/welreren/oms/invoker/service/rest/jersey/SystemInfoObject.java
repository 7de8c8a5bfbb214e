/*
 * REST resource at /info that returns the system information as a system element inside the base
 * class envelope. The information is fetched from SystemInfoService before the response is built.
 * The XStream instance configured in the constructor writes it out while the body streams.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemInfoServiceException;
import com.welreren.oms.invoker.service.rest.SystemInfoConverter;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.Writer;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("/info")
@Singleton
public class SystemInfoObject extends BaseJerseyObject
{
    private final XStream xStream = XStreamFactory.createSerializer();

    public SystemInfoObject()
    {
        xStream.registerConverter(new SystemInfoConverter());
        // Maps SystemInfo to the system element, written through SystemInfoConverter.
        xStream.alias("system", SystemInfo.class);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public Response getXMLSystemInfo() throws SystemInfoServiceException
    {
        // Fetched on the request thread. A SystemInfoServiceException therefore reaches the
        // exception mapper, which answers 500 unless a link in its cause chain matches a mapped
        // type.
        final SystemInfo info = getBean(SystemInfoService.class).getSystemInfo();

        return createResponse(new ResponseWriter()
        {
            @Override
            public void write(@NotNull Writer aWriter)
            {
                // Runs while the body streams. A failure here becomes stack trace text inside a
                // 200 response.
                xStream.toXML(info, aWriter);
            }
        });
    }
}
