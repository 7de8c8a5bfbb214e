/*
 * Serves the system version as XML at /version, using the same service call as the version
 * endpoint of the system resource. Because of the alias set in the constructor, the root element
 * is info rather than version. The class is marked deprecated.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemInfoServiceException;
import com.welreren.oms.invoker.service.info.SystemVersion;
import com.welreren.oms.invoker.service.rest.SystemVersionConverter;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("/version")
@Singleton
@Deprecated
public class SystemVersionObject extends BaseJerseyObject {
    private final XStream xStream;

    public SystemVersionObject() {
        xStream = XStreamFactory.createSerializer();
        xStream.registerConverter(new SystemVersionConverter());
        // Clients of this path receive an info root element, while /system/version writes the same
        // object under version.
        xStream.alias("info", SystemVersion.class);
    }

    @GET
    @Produces({MediaType.APPLICATION_XML})
    public @NotNull Response getXMLSystemVersion() throws SystemInfoServiceException {
        final SystemVersion version = getBean(SystemInfoService.class).getSystemVersion();
        // The version is fetched before the response is built, so a SystemInfoServiceException
        // reaches the caller instead of a partial body.
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> xStream.toXML(version, writer));
    }
}
