/*
 * Annotated WebSocket endpoint at /websocket that forwards each open, message, error and close
 * callback to the EOMSWebSocketsService bean. That bean is fetched from the Spring context that
 * ServletAwareWebSocketConfigurator places in the endpoint's user properties.
 */
package com.welreren.oms.invoker.service.websocket;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;

@ServerEndpoint(value="/websocket", configurator = ServletAwareWebSocketConfigurator.class)
public class EOMSWebSocketAnnotation{

    /**
     * Saved in onOpen and read by getWebSocketsService, so onOpen has to run first on this
     * instance.
     */
    private EndpointConfig config;
    private Log log = LogFactory.getLog("eoms.invoker.service.websocket.websocket-endpoint");

    private EOMSWebSocketsService websocketsService;

    @OnOpen
    public void onOpen(Session aSession, EndpointConfig aConfig){
        config = aConfig;
        getWebSocketsService().onOpen(aSession);
    }

    @OnMessage
    public void onMessage(String aMessage, Session aSession){
        getWebSocketsService().onMessage(aSession, aMessage);
    }

    @OnError
    public void onError(Session aSession, Throwable aThrowable){
        // The error is logged at two levels and printed to standard error before being forwarded.
        log.info("error session id: " + aSession.getId() + " :: " + aThrowable);
        log.error("error session id: " + aSession.getId() + " :: " + aThrowable);
        aThrowable.printStackTrace();
        getWebSocketsService().onError(aSession, aThrowable);
    }

    @OnClose
    public void onClose(Session aSession, CloseReason aReason){
        log.info("closing session id: " + aSession.getId() + " :: " + aReason);
        getWebSocketsService().onClose(aSession, aReason);
    }

    /**
     * Looked up once and cached; an endpoint without the context in its user properties fails with
     * IllegalArgumentException.
     */
    private EOMSWebSocketsService getWebSocketsService(){
        if (websocketsService == null){
            WebApplicationContext ctx = (WebApplicationContext)config.getUserProperties().get("webApplicationContext");
            if (ctx == null){
                throw new IllegalArgumentException("web application context is not initialized for this endpoint");
            }
            this.websocketsService = (EOMSWebSocketsService)ctx.getBean("websocketsService");
        }
        return websocketsService;
    }

}
