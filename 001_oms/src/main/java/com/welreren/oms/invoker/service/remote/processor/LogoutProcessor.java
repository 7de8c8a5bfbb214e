/*
 * Ends the user session, tells the client the outcome and closes the connection. It returns null
 * on every path because the reply is always sent from the finally block.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

/**
 * Handles logout-message
 */
public class LogoutProcessor implements RemoteMessageProcessor {

	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
		RemoteMessage logoutMessage=new RemoteMessage();
		try{
			aService.closeUserSession();
			logoutMessage.withType("logout");
		}catch(Throwable t){
			// If closing the session throws, the prepared message is turned into an error. The
			// return below still runs the finally block, so the client gets this error reply and
			// the connection is closed as well.
			logoutMessage
				.withType("error")
				.withErrorCode("error.undefined")
				.withMessage("unable to unauthenticate session")
			;
			return null;
		}finally{
			aService.reply(logoutMessage.withCorrelationID(aMessage));
			aService.closeConnection();
		}
		return null;
	}

}
