/*
 * Binds process storage to the eoms_active_process table, tags mapped rows ACTIVE, sorts by
 * started_time with the oldest first, and adds a lookup by worker.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.service.process.ActiveProcessDAO;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.List;

public class MySQLActiveProcessDAO extends MySQLAbstractProcessDAO
        implements ActiveProcessDAO
{
    public MySQLActiveProcessDAO()
    {
        setTableName("eoms_active_process");
        setOrderByTimestamp("started_time");
        setProcessRowMapper(new MySQLProcessRowMapper(ProcessStatus.ACTIVE));
    }

    public List<Process> selectByWorker(long aWorker)
            throws Exception
    {
        // Returns every active process with that worker id, unpaged.
        return getTemplate().query("select * from " + getTableName() + " where " + "worker" + "=?", processRowMapper, new Object[] { Long.valueOf(aWorker) });
    }
}
