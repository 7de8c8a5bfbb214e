/*
 * Binds the process DAO to terminated_process, ordering timestamp reads newest first, and adds
 * purging of rows terminated before a given date.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.TerminatedProcessDAO;

import java.util.Date;

public class DerbyTerminatedProcessDAO extends DerbyAbstractProcessDAO implements TerminatedProcessDAO {

	public DerbyTerminatedProcessDAO() {
		setTableName("terminated_process");
		setOrderByTimestamp("terminated  desc");
		setProcessRowMapper(new ProcessRowMapper(ProcessStatus.TERMINATED));
	}

	@Override
	public void deleteByTerminatedDate(Date aTerminated) throws Exception {
		// The comparison is strict, and rows whose terminated is null are kept.
		getTemplate().update("delete from " + getTableName() + " where terminated<?", new Object[] { aTerminated });
	}

}
