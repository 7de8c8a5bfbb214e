/*
 * Contract for sending one process update to the session identified by a token.
 */
package com.welreren.oms.invoker.service.process;

public interface RemoteProcessUpdateDispatcher {
    void sendUpdateToSession(String aSessionToken, Process aProcess) throws Exception;
}
