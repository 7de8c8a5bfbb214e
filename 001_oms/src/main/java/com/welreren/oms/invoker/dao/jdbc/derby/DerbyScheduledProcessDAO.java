/*
 * Binds the shared process DAO to scheduled_process, mapping rows as SCHEDULED and ordering
 * timestamp reads by created, oldest first.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.ScheduledProcessDAO;

public class DerbyScheduledProcessDAO extends DerbyAbstractProcessDAO implements ScheduledProcessDAO {

	public DerbyScheduledProcessDAO() {
		setTableName("scheduled_process");
		setOrderByTimestamp("created");
		setProcessRowMapper(new ProcessRowMapper(ProcessStatus.SCHEDULED));
	}
	
}
