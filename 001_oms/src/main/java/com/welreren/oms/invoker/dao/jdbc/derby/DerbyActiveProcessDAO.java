/*
 * Binds the shared process DAO to active_process, mapping rows as ACTIVE and ordering timestamp
 * reads by started, and adds lookup by worker.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.ActiveProcessDAO;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.List;

public class DerbyActiveProcessDAO extends DerbyAbstractProcessDAO implements ActiveProcessDAO {

	public DerbyActiveProcessDAO() {
		setTableName("active_process");
		setOrderByTimestamp("started");
		setProcessRowMapper(new ProcessRowMapper(ProcessStatus.ACTIVE));
	}

	@Override
	public List<Process> selectByWorker(long aWorker) throws Exception {
		// Returns every matching row, unpaged and unordered.
		return getTemplate().query("select * from " + getTableName() + " where worker=?", processRowMapper, new Object[] { aWorker });
	}
}
