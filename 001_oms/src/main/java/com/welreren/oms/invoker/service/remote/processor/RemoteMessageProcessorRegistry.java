/*
 * Dispatches each message to the processor registered for its type, and is itself a processor so
 * it can sit wherever a single one is expected. Registration and lookup both lock the processor
 * map, so processors can be added while messages are being handled. Types without a registered
 * processor go to the unknown-message processor, which defaults to one that throws.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Maintains map of message-processors 
 */
public class RemoteMessageProcessorRegistry implements RemoteMessageProcessor {
    private static final Logger log=Logger.getLogger("spooler.remote.message-processor-registry");
	/**
	 * Keyed by message type; adding a second processor for the same type replaces the first.
	 */
	private Map<String, RemoteMessageProcessor> processors=new HashMap<String, RemoteMessageProcessor>();
	private RemoteMessageProcessor unknownMessageProcessor;


	/**
	 * Adds processor for the given message type
	 */
	public void addProcessor(String aMessageType,RemoteMessageProcessor aProcessor){
		synchronized (processors) {
			processors.put(aMessageType, aProcessor);	
		}
	}

	@Override
	public RemoteMessage processMessage(RemoteMessageService aService,RemoteMessage aMessage) throws Exception {
		return getProcessor(aMessage).processMessage(aService,aMessage);
	}
	
	
	/**
	 * Sets unknown processor
	 */
	public void setUnknownMessageProcessor(RemoteMessageProcessor aProcessor){
		unknownMessageProcessor=aProcessor;
	}
	
	/**
	 * Returns unknown message processor, creating a DefaultUnknownMessageProcessor if none is set
	 */
	private RemoteMessageProcessor getUnknownCommandProcessor() {
		// Created lazily on first use; when reached from getProcessor, this runs while the map
		// lock is held.
		if(unknownMessageProcessor==null){
			log.warn("unknown message processor is NULL, default message processor will be created");
			unknownMessageProcessor=new DefaultUnknownMessageProcessor();
		}
		return unknownMessageProcessor;
	}
	
	protected RemoteMessageProcessor getProcessor(RemoteMessage aMessage){
		synchronized (processors) {
			RemoteMessageProcessor result=processors.get(aMessage.getType());
			// A type with no entry falls back to the unknown-message processor, and so does a null
			// type unless a processor was registered under null.
			return result==null?getUnknownCommandProcessor():result;
		}
	}
	
    
	/**
	 * Throws RemoteMessageProcessorException on every processMessage() invocation
	 */
	private static class DefaultUnknownMessageProcessor implements RemoteMessageProcessor{

		@Override
		public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
			// The code error.unknown-message-type replaces the error.undefined default that
			// getCode() would otherwise report.
			throw new RemoteMessageProcessorException("unknown message type["+aMessage.getType()+"]").withCode("error.unknown-message-type");
		}

		
	}
	
}
