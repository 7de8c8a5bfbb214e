/*
 * Dispatcher that drops every update, never sending or throwing.
 */
package com.welreren.oms.invoker.service.process;

public class RemoteProcessUpdateDispatcherStub implements RemoteProcessUpdateDispatcher {
    @Override
    public void sendUpdateToSession(String aSessionToken, Process aProcess) throws Exception {
        //no-op
    }
}
