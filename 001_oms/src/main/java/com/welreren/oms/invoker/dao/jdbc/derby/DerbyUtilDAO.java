/*
 * Creates and drops the Derby schema that the other DAOs query: the id counter in the system
 * table, the lock and property tables, and three process tables with the same layout. createDB
 * seeds the counter, so id allocation starts at 1 and advances in blocks of 1000.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.UtilDAO;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in its own new serializable transaction, suspending any transaction of
 * the caller, and any Exception rolls it back.
 */
@Transactional(readOnly=false, propagation=Propagation.REQUIRES_NEW, isolation=Isolation.SERIALIZABLE, rollbackFor=Exception.class)
public class DerbyUtilDAO extends AbstractDerbyDAO implements UtilDAO {

	@Override
	public void createDB() throws Exception {
		getTemplate().update("CREATE TABLE system\n" + 
				"(\n" + 
				"  guid_id bigint NOT NULL,\n" + 
				"  guid_interval bigint NOT NULL,\n" + 
				"  CONSTRAINT system_pkey PRIMARY KEY (guid_id, guid_interval)\n" + 
				") \n");
		// The single counter row that DerbySystemDAO reads: the first id handed out is 1, and each
		// call to next() reserves 1000.
		getTemplate().update("INSERT INTO system\n" + 
				"  (guid_id, guid_interval)\n" + 
				"  values (1,1000)\n");
		getTemplate().update("CREATE TABLE lock\n" + 
				"(\n" + 
				"  id bigint NOT NULL,\n" + 
				"  resource varchar(200) NOT NULL,\n" + 
				"  created timestamp NOT NULL,\n" + 
				"  expires timestamp NOT NULL,\n" + 
				"  CONSTRAINT lock_pkey PRIMARY KEY (id)\n" + 
				") \n");
		getTemplate().update("CREATE TABLE property\n" + 
				"(\n" + 
				"  resource varchar(200) NOT NULL,\n" + 
				"  property varchar(200) NOT NULL,\n" + 
				"  value varchar(200) NOT NULL,\n" + 
				"  CONSTRAINT property_pkey PRIMARY KEY (resource, property)\n" + 
				") \n");
		// The three process tables share one column layout, so DerbyAbstractProcessDAO can query
		// any of them with the same SQL.
		getTemplate().update("CREATE TABLE scheduled_process\n" + 
				"(\n" + 
				"  id bigint NOT NULL,\n" + 
				"  created timestamp NOT NULL,\n" + 
				"  started timestamp,\n" + 
				"  terminated timestamp,\n" + 
				"  expires timestamp,\n" + 
				"  priority integer,\n" + 
				"  properties blob,\n" + 
				"  resources blob,\n" + 
				"  worker bigint,\n" + 
				"  CONSTRAINT scheduled_process_pkey PRIMARY KEY (id)\n" + 
				") \n");
		getTemplate().update("CREATE TABLE active_process\n" + 
				"(\n" + 
				"  id bigint NOT NULL,\n" + 
				"  created timestamp NOT NULL,\n" + 
				"  started timestamp,\n" + 
				"  terminated timestamp,\n" + 
				"  expires timestamp,\n" + 
				"  priority integer,\n" + 
				"  properties blob,\n" + 
				"  resources blob,\n" + 
				"  worker bigint,\n" + 
				"  CONSTRAINT active_process_pkey PRIMARY KEY (id)\n" + 
				") \n");
		getTemplate().update("CREATE TABLE terminated_process\n" + 
				"(\n" + 
				"  id bigint NOT NULL,\n" + 
				"  created timestamp NOT NULL,\n" + 
				"  started timestamp,\n" + 
				"  terminated timestamp,\n" + 
				"  expires timestamp,\n" + 
				"  priority integer,\n" + 
				"  properties blob,\n" + 
				"  resources blob,\n" + 
				"  worker bigint,\n" + 
				"  CONSTRAINT terminated_process_pkey PRIMARY KEY (id)\n" + 
				") \n");
	}

	@Override
	public void dropDB() throws Exception {
		// Drops each table that createDB creates; dropping a table that does not exist throws an
		// exception, which rolls the transaction back.
		getTemplate().update("drop table system");
		getTemplate().update("drop table lock");
		getTemplate().update("drop table property");
		getTemplate().update("drop table scheduled_process");
		getTemplate().update("drop table active_process");
		getTemplate().update("drop table terminated_process");
	}

}
