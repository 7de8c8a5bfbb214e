/*
 * Exposes system-level endpoints under /system. Info and version are XML documents written by one
 * XStream configured with their converters. A POST returns the next value from SystemService
 * wrapped in an id element. Another POST resets processes through the remote process service,
 * passing the request body as an optional reason. Each handler looks up its service bean per call
 * through getBean.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemInfoServiceException;
import com.welreren.oms.invoker.service.info.SystemVersion;
import com.welreren.oms.invoker.service.process.ProcessServiceException;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.rest.SystemInfoConverter;
import com.welreren.oms.invoker.service.rest.SystemVersionConverter;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.system.SystemServiceException;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
@Path("/system")
public class SystemObject extends BaseJerseyObject {
    /**
     * Shared by the info and version handlers, with aliases giving the root elements info and
     * version.
     */
    private final XStream xStream;

    public SystemObject() {
        xStream = XStreamFactory.createSerializer();
        xStream.registerConverter(new SystemInfoConverter());
        xStream.alias("info", SystemInfo.class);
        xStream.registerConverter(new SystemVersionConverter());
        xStream.alias("version", SystemVersion.class);
    }

    @SuppressWarnings("unused")
    @GET
    @Path("/info")
    @Produces({MediaType.APPLICATION_XML})
    public @NotNull Response getXMLSystemInfo() throws SystemInfoServiceException {
        final SystemInfo info = getBean(SystemInfoService.class).getSystemInfo();
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(info, writer));
    }

    @SuppressWarnings("unused")
    @GET
    @Path("/version")
    @Produces({MediaType.APPLICATION_XML})
    public @NotNull Response getXMLSystemVersion() throws SystemInfoServiceException {
        final SystemVersion version = getBean(SystemInfoService.class).getSystemVersion();
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(version, writer));
    }

    @SuppressWarnings("unused")
    @POST
    @Path("/id")
    @Produces({MediaType.APPLICATION_XML})
    @RolesAllowed({"ROLE_ROOT", "ROLE_ADMIN"})
    public @NotNull Response getNextSystemId(@Context @NotNull final HttpServletRequest aRequest) throws SystemServiceException {
        // Limited to root and admin roles. The value is placed into the id element by string
        // concatenation rather than through the serializer.
        return createResponse("<id>" + getBean(SystemService.class).next() + "</id>");
    }

    @SuppressWarnings("unused")
    @POST
    @Path("/reset")
    public @NotNull Response resetProcesses(@Nullable final String aReason) throws ProcessServiceException {
        // The raw body text becomes the reason and may be null when no body is sent. Service
        // failures propagate, and success returns 200 with an empty body.
        getBean(ProcessServiceRemote.class).reset(aReason);
        return Response.ok().build();
    }
}
