/*
 * Maps a processing-control action to the matching hold or resume call on the service and reports
 * the resulting on-hold state. The response is built with the correlation ID and action before the
 * call, so both the success reply and the error reply carry them.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processing Control Message-Processor
 */
public class ProcessingControlProcessor implements RemoteMessageProcessor{
    private static final Log log=LogFactory.getLog("eoms.invoker.service.remote.processor.processing-control");

	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
		// Lowercasing makes the match case-insensitive; "HoldOnNow", for example, selects the
		// holdonnow branch. This line runs outside the try, so a failure reading the action is not
		// turned into an error reply here.
		String action=aMessage.getStringMandatory("action").toLowerCase();
		RemoteMessage message=new RemoteMessage()
			.withCorrelationID(aMessage)
			.with("action", action);
		try {
			return setProcessing(aService,message,action);
		} catch (Throwable t) {
			log.error("can't process action ["+action+"] ->",t);
			return message
				.withType("error")
				.withErrorCode("error.undefined")
				.withMessage(t.getMessage())
			;
		}
		
	}

	private RemoteMessage setProcessing(RemoteMessageService aService,RemoteMessage aMessage,String aAction) throws WorkerServiceException{
		boolean isOnHold;
		switch(aAction){
			case "resume":
				isOnHold=aService.resumeProcessing();
			break;
			case "holdon":
				// "holdon" passes false and "holdonnow" passes true; the flag the service returns
				// is what the reply reports as isOnHold.
				isOnHold=aService.holdProcessing(false);
			break;
			case "holdonnow":
				isOnHold=aService.holdProcessing(true);
			break;
		default: 
			throw new IllegalArgumentException("unknown action '"+aAction+"'");
		}
		return aMessage.with("isOnHold", isOnHold)
			.withType("processing-control");
	}
	
}
