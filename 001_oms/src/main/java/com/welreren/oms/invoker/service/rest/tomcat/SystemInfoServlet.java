/*
 * Answers every GET request with the system information from the SystemInfoService bean,
 * serialized as XML under the root name "system" by a converter registered in the constructor.
 * Unlike the ID-based servlets it reads nothing from the request, so every successful call writes
 * a body. Failures are rethrown unchecked.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.rest.SystemInfoConverter;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class SystemInfoServlet extends TomcatRestServlet {
    
    
    /**
     * Creates a servlet and registers marshaller for it.
     */
    public SystemInfoServlet() {
        
        super();
        
        this.xStream.registerConverter(new SystemInfoConverter());
        this.xStream.alias("system", SystemInfo.class);
    }
    
    
    /**
     * Servers all GET requests.
     */
    @Override
    protected void serveGetRequest(@NotNull final PrintWriter aWriter, @NotNull final HttpServletRequest aRequest, @NotNull final HttpServletResponse aResponse) {
        
        try {
            
            final SystemInfoService searchService = getContext().getBean(SystemInfoService.class);
            
            final SystemInfo info = searchService.getSystemInfo();
            
            aWriter.write("\n");
            
            // The two surrounding newlines match the layout used by the other servlets in this
            // package.
            this.xStream.toXML(info, aWriter);
            
            aWriter.write("\n");
            
        } catch (Exception e) {
            
            // Any failure from the context, the service or the serializer becomes a
            // RuntimeException that keeps the original as its cause.
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Although it is declared last, this initializer runs before the constructor body, so the
     * converter registration there works.
     */
    private final XStream xStream = XStreamFactory.createSerializer();
}
