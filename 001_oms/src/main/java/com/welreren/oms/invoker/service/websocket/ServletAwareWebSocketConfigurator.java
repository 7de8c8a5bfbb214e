package com.welreren.oms.invoker.service.websocket;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.springframework.web.context.ContextLoader;

/**
 * Hands the web application's Spring context to the endpoint through the user properties, under
 * "webApplicationContext", where EOMSWebSocketAnnotation looks for it.
 */
public class ServletAwareWebSocketConfigurator extends ServerEndpointConfig.Configurator {
    @Override
    public void modifyHandshake(ServerEndpointConfig aConfig, HandshakeRequest aRequest, HandshakeResponse aResponse) {
        // The HTTP session may be absent, so the context is taken from the loader bound to the web
        // application's class loader.
        aConfig.getUserProperties().put("webApplicationContext", ContextLoader.getCurrentWebApplicationContext());
    }
}
