/*
 * Binds the process store to the active_process table, orders it by start time, and adds a lookup
 * of the processes tied to one worker.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.ActiveProcessDAO;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.List;

public class MSSQLActiveProcessDAO extends MSSQLAbstractProcessDAO implements ActiveProcessDAO {
	public MSSQLActiveProcessDAO() {
		setTableName("active_process");
		setOrderByTimestamp("started");
		setProcessRowMapper(new ProcessRowMapper(ProcessStatus.ACTIVE));
	}

	@Override
	public List<Process> selectByWorker(final long aWorker) throws Exception {
		// Returns all matching rows unpaged; the list is empty when no row has that worker.
		return getTemplate().query("select * from " + getTableName() + " where worker=?", processRowMapper, aWorker);
	}
}
