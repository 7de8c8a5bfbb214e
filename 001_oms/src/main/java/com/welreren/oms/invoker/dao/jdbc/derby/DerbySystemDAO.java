/*
 * Hands out blocks of ids from the system table's single row: next() returns the stored guid_id
 * and advances it by guid_interval.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.jdbc.AbstractJdbcDAO;
import com.welreren.oms.invoker.service.system.SystemDAO;

public class DerbySystemDAO extends AbstractJdbcDAO implements SystemDAO {

	@Override
	public long interval() throws Exception {
		return getTemplate().queryForObject("select guid_interval from system", Long.class);
	}

	@Override
	public long next() throws Exception {
		long interval = interval();
		long value = getTemplate().queryForObject("select guid_id from system for update", Long.class);
		// Example: with guid_id 1 and interval 1000, next() returns 1 and stores 1001.
		long updatedValue = value + interval;
		getTemplate().update("update system set guid_id=?", new Object[] { updatedValue });
		return value;
	}

}
