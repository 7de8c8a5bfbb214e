/*
 * Serves GET requests with the current SystemInfo as XML inside the base class's "eoms" envelope.
 * All other HTTP methods fall through to the base hooks and are refused with 405.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.spring.SpringContextLocator;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemInfoServlet extends RestServlet {

    private final XStream xStream;

    public SystemInfoServlet() {
        // The serializer is built once per servlet instance and is configured with the SystemInfo
        // converter and a "system" alias, so the body becomes a "<system>" element.
        xStream = XStreamFactory.createSerializer();
        xStream.registerConverter(new SystemInfoConverter());
        xStream.alias("system", SystemInfo.class);
    }

    protected void serveGetRequest(PrintWriter aWriter, @SuppressWarnings("unused") HttpServletRequest aRequest, @SuppressWarnings("unused") HttpServletResponse aResponse) {
        try {
            // The service is looked up by type in the Spring context on every request, so each
            // response reflects the current state.
            SystemInfo info = SpringContextLocator.getContext().getBean(SystemInfoService.class).getSystemInfo();
            aWriter.write("\n");
            xStream.toXML(info, aWriter);
            aWriter.write("\n");
        } catch (Exception error) {
            // Wrapping keeps the original exception as the cause, so RestServlet's cause-chain
            // check can still map a security exception to 403 or 401.
            throw new RuntimeException(error.getMessage(), error);
        }
    }
}
