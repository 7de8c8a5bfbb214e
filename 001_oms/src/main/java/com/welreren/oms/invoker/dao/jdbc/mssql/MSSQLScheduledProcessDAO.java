/*
 * Binds the process store to the scheduled_process table, orders it by creation time, and maps
 * rows as scheduled.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.ScheduledProcessDAO;

public class MSSQLScheduledProcessDAO extends MSSQLAbstractProcessDAO implements ScheduledProcessDAO {
	public MSSQLScheduledProcessDAO() {
		setTableName("scheduled_process");
		setOrderByTimestamp("created");
		setProcessRowMapper(new ProcessRowMapper(ProcessStatus.SCHEDULED));
	}
}
