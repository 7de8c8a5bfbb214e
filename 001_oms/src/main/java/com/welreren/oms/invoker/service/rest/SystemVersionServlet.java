/*
 * Serves GET requests with the system version details as XML inside the base class's "eoms"
 * envelope. Other HTTP methods are refused with 405 through the base hooks.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemVersion;
import com.welreren.oms.invoker.spring.SpringContextLocator;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class SystemVersionServlet extends RestServlet {

    private final XStream xStream;

    public SystemVersionServlet() {
        // The serializer is built once per servlet with SystemVersionConverter registered. It is
        // aliased so the body is an "<info>" element containing version, vendor and masked
        // properties.
        xStream = XStreamFactory.createSerializer();
        xStream.registerConverter(new SystemVersionConverter());
        xStream.alias("info", SystemVersion.class);
    }

    protected void serveGetRequest(@NotNull PrintWriter aWriter, @SuppressWarnings("unused") @NotNull HttpServletRequest aRequest, @SuppressWarnings("unused") @NotNull HttpServletResponse aResponse) {
        try {
            // The version is fetched from the service in the Spring context on every request,
            // rather than cached in the servlet.
            SystemVersion version = SpringContextLocator.getContext().getBean(SystemInfoService.class).getSystemVersion();
            aWriter.write("\n");
            xStream.toXML(version, aWriter);
            aWriter.write("\n");
        } catch (Exception error) {
            // The wrapped exception keeps its cause, so RestServlet.getHttpCodeForException can
            // still find a known exception type in the chain.
            throw new RuntimeException(error);
        }
    }
}
