/*
 * Creates and drops the schema used by the SQL Server DAOs: the system counter row, the lock and
 * property tables, and the three process tables. When a call goes through a Spring transactional
 * proxy, the class-level annotation runs it in its own new serializable transaction. That
 * transaction rolls back on any exception, so a failure partway through also undoes the statements
 * already run.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.UtilDAO;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.SERIALIZABLE, rollbackFor = Exception.class)
public class MSSQLUtilDAO extends AbstractMSSQLDAO implements UtilDAO {

	@Override
	public void createDB() throws Exception {

		getTemplate().update(
				"CREATE TABLE system\n" +
						"(\n" +
						"  guid_id bigint NOT NULL,\n" +
						"  guid_interval bigint NOT NULL,\n" +
						"  CONSTRAINT system_pkey PRIMARY KEY (guid_id, guid_interval)\n" +
						") \n");

		// Seeds the row that MSSQLSystemDAO reads: the first next call returns 1 and stores 1001.
		getTemplate().update(
				"INSERT INTO system\n" +
						"  (guid_id, guid_interval)\n" +
						"  values (1,1000)\n");

		// The resource column is the one MSSQLLockDAO filters and counts by.
		getTemplate().update(
				"CREATE TABLE lock\n" +
						"(\n" +
						"  id bigint NOT NULL,\n" +
						"  resource character varying(200) NOT NULL,\n" +
						"  created datetime NOT NULL,\n" +
						"  expires datetime NOT NULL,\n" +
						"  CONSTRAINT lock_pkey PRIMARY KEY (id)\n" +
						") \n");

		getTemplate().update(
				"CREATE TABLE property\n" +
						"(\n" +
						"  resource character varying(200) NOT NULL,\n" +
						"  property character varying(200) NOT NULL,\n" +
						"  value character varying(200) NOT NULL,\n" +
						"  CONSTRAINT property_pkey PRIMARY KEY (resource, property)\n" +
						") \n");

		// All three process tables share one layout that must match the column lists in
		// MSSQLAbstractProcessDAO. Apart from id, only created is NOT NULL.
		getTemplate().update(
				"CREATE TABLE scheduled_process\n" +
						"(\n" +
						"  id bigint NOT NULL,\n" +
						"  created datetime NOT NULL,\n" +
						"  started datetime,\n" +
						"  terminated datetime,\n" +
						"  expires datetime,\n" +
						"  priority integer,\n" +
						"  properties nvarchar(max),\n" +
						"  resources nvarchar(max),\n" +
						"  worker bigint,\n" +
						"  CONSTRAINT scheduled_process_pkey PRIMARY KEY (id)\n" +
						") \n");

		getTemplate().update(
				"CREATE TABLE active_process\n" +
						"(\n" +
						"  id bigint NOT NULL,\n" +
						"  created datetime NOT NULL,\n" +
						"  started datetime,\n" +
						"  terminated datetime,\n" +
						"  expires datetime,\n" +
						"  priority integer,\n" +
						"  properties nvarchar(max),\n" +
						"  resources nvarchar(max),\n" +
						"  worker bigint,\n" +
						"  CONSTRAINT active_process_pkey PRIMARY KEY (id)\n" +
						") \n");

		getTemplate().update(
				"CREATE TABLE terminated_process\n" +
						"(\n" +
						"  id bigint NOT NULL,\n" +
						"  created datetime NOT NULL,\n" +
						"  started datetime,\n" +
						"  terminated datetime,\n" +
						"  expires datetime,\n" +
						"  priority integer,\n" +
						"  properties nvarchar(max),\n" +
						"  resources nvarchar(max),\n" +
						"  worker bigint,\n" +
						"  CONSTRAINT terminated_process_pkey PRIMARY KEY (id)\n" +
						") \n");

	}

	@Override
	public void dropDB() throws Exception {

		// No table declares a foreign key, so the drop order has no constraint to respect; a table
		// that does not exist makes the call fail at that statement.
		getTemplate().update("drop table system");
		getTemplate().update("drop table lock");
		getTemplate().update("drop table property");
		getTemplate().update("drop table scheduled_process");
		getTemplate().update("drop table active_process");
		getTemplate().update("drop table terminated_process");

	}

}
