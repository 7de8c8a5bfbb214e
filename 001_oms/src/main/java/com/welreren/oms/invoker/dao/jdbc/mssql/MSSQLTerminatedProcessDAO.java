/*
 * Binds the process store to terminated_process, lists the newest terminations first, and purges
 * rows by termination time.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.TerminatedProcessDAO;

import java.util.Date;

public class MSSQLTerminatedProcessDAO extends MSSQLAbstractProcessDAO implements TerminatedProcessDAO {
	public MSSQLTerminatedProcessDAO() {
		setTableName("terminated_process");
		setOrderByTimestamp("terminated  desc");
		setProcessRowMapper(new ProcessRowMapper(ProcessStatus.TERMINATED));
	}

	@Override
	public void deleteByTerminatedDate(final Date aTerminated) throws Exception {
		// Strictly older than aTerminated; rows whose terminated is null are kept.
		getTemplate().update("delete from " + getTableName() + " where terminated<?", aTerminated);
	}
}
