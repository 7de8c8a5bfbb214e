/*
 * Declares the operations available while handling remote messages. These cover replying to the
 * sender or broadcasting, closing the connection and getting its host, starting, ending and
 * reading a user session, managing destination subscriptions by ID, holding or resuming
 * processing, sending commands to workers and terminating a process with a reason. Several methods
 * declare checked exceptions, so callers must handle those failures. resumeProcessing and
 * holdProcessing return a boolean result.
 */
package com.welreren.oms.invoker.service.remote;

import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerService;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;

import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public interface RemoteMessageService {

    public void broadcast(RemoteMessage aMessage);

    public void reply(RemoteMessage aMessage);

    public void closeConnection();

    public String getHost();

    public SessionTokenAuthentication initUserSession(UsernamePasswordAuthenticationToken aAuthentication) throws Exception;
    public void closeUserSession() throws Exception;
    public SessionTokenAuthentication getUserSession();

    public String getSubscriptionId(String aDestination);
    public void subscribe(String aSubscriptionID, String aDestination, Map<String, Object> aParameters) throws Exception;
    public void unsubscribe(String aSubscriptionID) throws Exception;

    public boolean resumeProcessing() throws WorkerServiceException;
    public boolean holdProcessing(boolean aForce) throws WorkerServiceException;

    public WorkerDescriptor controlWorker(long aWorkerID, WorkerService.Command aCommand) throws Exception;

    public boolean terminateProcess(Long aProcessID, String aReason);

}
