/*
 * Gives subclasses the Spring application context of the web application that hosts the servlet,
 * looking it up from the servlet context on each call.
 */
package com.welreren.oms.invoker.service.rest.tomcat;

import com.welreren.oms.invoker.service.rest.RestServlet;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Base class for all Tomcat servlet REST services.
 */
public class TomcatRestServlet extends RestServlet {
    
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * WebApplicationContextUtils returns null when no root context is registered for this servlet
     * context, and callers then receive null.
     */
    protected final @Override ApplicationContext getContext() {
    
        return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    }
}
