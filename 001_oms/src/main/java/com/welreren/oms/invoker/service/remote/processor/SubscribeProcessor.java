/*
 * Subscribes the connection to a requested topic. It obtains a subscription ID from the service,
 * replies with it, then registers the subscription. On success it returns null because the reply
 * has already been sent.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles subscriptions for given topic
 */
public class SubscribeProcessor implements RemoteMessageProcessor {
    private static final Log log=LogFactory.getLog("eoms.invoker.service.remote.processor.subscribe");


	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException {
		String topic=aMessage.getStringMandatory("topic");
		RemoteMessage message=new RemoteMessage()
			.withCorrelationID(aMessage)
			.with("topic",topic);
		try {
			String subscriptionId=aService.getSubscriptionId(topic);
			// The reply goes out before subscribe() is called. If subscribe() then throws, the
			// client receives that reply followed by the error message returned below, both with
			// the same correlation ID.
			aService.reply(message
					.with("subscriptionId",subscriptionId)
					.withType("subscribe"));
			aService.subscribe(subscriptionId,topic,aMessage);
			return null;
		} catch (Throwable t) {
			log.error("can't subscribe to ["+topic+"] ->",t);
			return message
				.withType("error")
				.withErrorCode("error.undefined")
				.withMessage(t.getMessage())
			;
		}
		
	}

}
