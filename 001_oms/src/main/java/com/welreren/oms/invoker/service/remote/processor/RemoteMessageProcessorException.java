/*
 * Carries an error code and a key-value data map alongside the message, with fluent setters so it
 * can be built in one expression. Each getter supplies a default when nothing was set.
 */
package com.welreren.oms.invoker.service.remote.processor;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote message processing exception.
 */
public class RemoteMessageProcessorException extends Exception {
	private static final long serialVersionUID = 1L;
	private String code;
	private Map<String, Object> data;

	public RemoteMessageProcessorException(String aMessage) {
		super(aMessage);
	}

	public RemoteMessageProcessorException() {
	}

	public RemoteMessageProcessorException withCode(String aCode){
		code=aCode;
		return this;
	}
	
    @Override
    public String getMessage() {
        String msg=super.getMessage();
        return msg==null?"undefined server error":msg;
    }
    
	public String getCode() {
		// The default is stored on first read, so every later call also returns "error.undefined".
		if(code==null)code="error.undefined";
		return code;
	}
	
	public RemoteMessageProcessorException withData(Map<String, Object> aData){
		// Keeps the given map itself, so later with() calls write into the caller's map.
		data=aData;
		return this;
	}
	public Map<String, Object> getData() {
		if(data==null)data=new HashMap<String, Object>();
		return data;
	}
	
	public RemoteMessageProcessorException withDetails(String aErrorDetails){
		return with("errorDetails",aErrorDetails);
	}
	
	/**
	 * Both key and value must be non-null; the data map is created on first use through getData().
	 */
	public RemoteMessageProcessorException with(String aKey, Object aValue){
		if(aKey==null)throw new IllegalArgumentException("key can't be null");
		if(aValue==null)throw new IllegalArgumentException("value can't be null");
		getData().put(aKey,aValue);
		return this;
	}

}
