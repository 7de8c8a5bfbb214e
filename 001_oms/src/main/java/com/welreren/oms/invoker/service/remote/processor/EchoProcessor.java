/*
 * Answers an incoming message with an "echo" reply tied to it by correlation ID, copying the
 * "message" text back when present.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

/**
 * Replies with an echo-message carrying the received message text
 */
public class EchoProcessor implements RemoteMessageProcessor {

	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		RemoteMessage response=new RemoteMessage()
			.withType("echo")
			.withCorrelationID(aMessage)
		;
		String message=aMessage.getString("message", null);
		// A missing "message" is read as null through the default, and the reply then simply lacks
		// that key instead of holding a null value.
		if(message!=null)response.put("message",message);
		return response;
	}

}
