/*
 * Public processor that rejects every message with the error.unknown-message-type code. It behaves
 * like the registry's built-in default and can be passed to setUnknownMessageProcessor.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

/**
 * Throws RemoteMessageProcessorException on every processMessage() invocation
 */
public class UnknownMessageProcessor implements RemoteMessageProcessor {
	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
		throw new RemoteMessageProcessorException("unknown message type["+aMessage.getType()+"]").withCode("error.unknown-message-type");
	}
}
