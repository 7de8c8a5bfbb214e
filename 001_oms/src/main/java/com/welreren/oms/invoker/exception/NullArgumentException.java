/*
 * IllegalArgumentException whose message is the given argument name followed by "can not be NULL".
 */
package com.welreren.oms.invoker.exception;

/**
 * The NULL argument was passed
 */
public class NullArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;
	
	public NullArgumentException(String aName) {
		super(aName + " can not be NULL");
	}

}
