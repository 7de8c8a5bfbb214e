/*
 * Asks the service to terminate each listed process and reports how many were requested and how
 * many terminations it confirmed.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

import java.util.List;

/**
 * Terminates running processes
 */
public class TerminateProcessesProcessor implements RemoteMessageProcessor {

	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
		@SuppressWarnings("unchecked")
		List<String> processes=aMessage.getMandatory("processes", List.class);
		RemoteMessage message=new RemoteMessage()
			.withCorrelationID(aMessage)
			.with("processes",processes.size());
		int i=0;
		for(String process:processes){
			// Each entry is parsed with Long.valueOf, so a non-numeric ID throws out of
			// processMessage; "ws-ui" is passed with every request. For example, ["12","15"] with
			// one success gives processes 2 and terminated 1.
			if(aService.terminateProcess(Long.valueOf(process),"ws-ui"))i++;
		}
		return message
				.with("terminated", i)
				.withType("processing-control");		
	}

}
