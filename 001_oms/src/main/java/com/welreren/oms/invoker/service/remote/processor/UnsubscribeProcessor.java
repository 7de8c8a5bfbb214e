/*
 * Handles an unsubscribe request by reading the mandatory subscription id and asking the remote
 * message service to cancel it. It replies with a message carrying the request's correlation id
 * and echoing the subscription id. Success gives type "unsubscribe". Any Throwable is logged and
 * turned into an "error" reply instead of propagating.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnsubscribeProcessor implements RemoteMessageProcessor {

  private static final Log log = LogFactory.getLog("eoms.invoker.service.remote.processor.unsubscribe");

  @Override
  public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    String subscriptionId = aMessage.getStringMandatory("subscriptionId");

    // Built before the call so the success reply and the error reply share the same correlation id
    // and subscription id.
    RemoteMessage message = new RemoteMessage().withCorrelationID(aMessage).with("subscriptionId", subscriptionId);
    try {
      // -- unsubscribe
      aService.unsubscribe(subscriptionId);
      return message.withType("unsubscribe");
    }
    catch (Throwable t) {
      log.error("can't unsubscribe from [" + subscriptionId + "] ->", t);

      // The error text is the throwable's own message, which may be null.
      return message.withType("error").withErrorCode("error.undefined").withMessage(t.getMessage());
    }
  }
}
