/*
 * Hands out ids from the system row by reading the counter and then advancing it by the stored
 * interval.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.jdbc.AbstractJdbcDAO;
import com.welreren.oms.invoker.service.system.SystemDAO;

public class MSSQLSystemDAO extends AbstractJdbcDAO implements SystemDAO {

	@Override
	public long interval() throws Exception {
		return getTemplate().queryForObject("select guid_interval from system", Long.class);
	}

	@Override
	public long next() throws Exception {
		final long interval = interval();
		// The updlock hint holds the row until the transaction ends, so a concurrent caller waits.
		// With values 1 and 1000 this returns 1 and stores 1001.
		final long value = getTemplate().queryForObject("select guid_id from system with (rowlock, updlock)", Long.class);
		final long updated_value = value + interval;
		getTemplate().update("update system set guid_id=?", updated_value);

		return value;
	}

}
