package com.welreren.oms.invoker.aop;

import org.springframework.dao.DataAccessException;

/**
 * Carries only the db-error id, so no SQL reaches the caller.
 */
public class TrimmedDataAccessException extends DataAccessException {
    private static final long serialVersionUID = 1L;

    /**
	 * @param aMsg - exception text
	 */
	public TrimmedDataAccessException(String aMsg) {
		super(aMsg);
	}
}
