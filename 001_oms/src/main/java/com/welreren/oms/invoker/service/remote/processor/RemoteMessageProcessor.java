/*
 * Common contract for handlers of client messages. Implementations here either return a response,
 * reply through the service themselves and return null, or throw.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

/**
 * Processes message from client app.
 */
public interface RemoteMessageProcessor {
	public RemoteMessage processMessage(RemoteMessageService aService,RemoteMessage aMessage) throws RemoteMessageProcessorException,Exception;
}
