/*
 * Answers a GET with the caller's address as reported by the servlet container, written as an "ip"
 * tag between two newlines. getRemoteAddr gives the direct peer, so behind a proxy this is the
 * proxy's address.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.spring.SpringContextLocator;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientIPServlet extends RestServlet {
    private static final long serialVersionUID = 1l;

    @Override
    protected void serveGetRequest(PrintWriter writer, HttpServletRequest aRequest, HttpServletResponse response) {
        try {
            SpringContextLocator.getContext();

            String ip = aRequest.getRemoteAddr();

            writer.write("\n");
            addTag(writer, "ip", ip);
            writer.write("\n");
        } catch (Exception e) {
            // Any failure is rethrown unchecked, keeping its message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
