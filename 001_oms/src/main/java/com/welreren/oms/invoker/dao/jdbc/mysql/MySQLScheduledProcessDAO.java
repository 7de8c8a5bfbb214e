/*
 * Binds process storage to the eoms_scheduled_process table, tags mapped rows SCHEDULED, and sorts
 * selectByOrderedTimestamp results by created_time with the oldest first.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.ScheduledProcessDAO;

public class MySQLScheduledProcessDAO extends MySQLAbstractProcessDAO
        implements ScheduledProcessDAO
{
    public MySQLScheduledProcessDAO()
    {
        setTableName("eoms_scheduled_process");

        setOrderByTimestamp("created_time");

        setProcessRowMapper(new MySQLProcessRowMapper(ProcessStatus.SCHEDULED));
    }
}
