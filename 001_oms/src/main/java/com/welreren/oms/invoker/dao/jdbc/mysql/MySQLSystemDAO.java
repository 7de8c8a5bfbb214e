/*
 * Allocates ids from the eoms_system row: next returns the stored guid_id and advances it by
 * guid_interval.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.dao.jdbc.AbstractJdbcDAO;
import com.welreren.oms.invoker.service.system.SystemDAO;

public class MySQLSystemDAO extends AbstractJdbcDAO implements SystemDAO
{
    public long interval()
            throws Exception
    {
        return getTemplate().queryForObject("select guid_interval from eoms_system", Long.class).longValue();
    }

    public long next()
            throws Exception
    {
        long interval = interval();

        // With guid_id 1 and interval 1000, next returns 1 and stores 1001, which the following
        // call returns; FOR UPDATE makes a concurrent read wait for this transaction.
        long value = getTemplate().queryForObject("select guid_id from eoms_system for update", Long.class).longValue();

        long updatedValue = value + interval;

        getTemplate().update("update eoms_system set guid_id=?", new Object[] { Long.valueOf(updatedValue) });

        return value;
    }
}
