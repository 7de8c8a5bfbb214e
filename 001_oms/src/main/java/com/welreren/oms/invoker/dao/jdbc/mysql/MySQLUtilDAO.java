/*
 * Creates and drops the MySQL schema that the DAOs in this package use. The schema holds a system
 * row for id allocation, a row to lock for global serialisation, the lock token table, a property
 * table, and three process tables sharing one column layout. Each CREATE TABLE or DROP TABLE
 * statement runs through getTemplate().update. createDB also seeds the two rows that the other
 * DAOs rely on.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.dao.UtilDAO;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Through Spring's proxy, each public method runs in a new serializable transaction that suspends
 * any caller's transaction and also rolls back on checked exceptions. MySQL commits implicitly
 * around CREATE and DROP TABLE, so a failure midway keeps the tables already created or dropped.
 */
@Transactional(rollbackFor={Exception.class}, readOnly=false, propagation=Propagation.REQUIRES_NEW, isolation=Isolation.SERIALIZABLE)
public class MySQLUtilDAO extends AbstractMySQLDAO
        implements UtilDAO
{
    public void createDB()
            throws Exception
    {
        StringBuilder buffer = new StringBuilder();
        // guid_id and guid_interval together form the primary key; MySQLSystemDAO.next reads and
        // rewrites this table's row.
        buffer.append("CREATE TABLE `eoms_system` (\n");
        buffer.append("  `guid_id` bigint(20) NOT NULL,\n");
        buffer.append("  `guid_interval` bigint(20) NOT NULL,\n");
        buffer.append("  PRIMARY KEY (`guid_id`, `guid_interval`)\n");
        buffer.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;");
        getTemplate().update(buffer.toString());
        // Seeds the allocator, so the first next() call returns 1 and stores 1001.
        getTemplate().update("insert into eoms_system (guid_id, guid_interval) values(1,1000);");

        buffer = new StringBuilder();
        buffer.append("CREATE TABLE `eoms_system_lock` (\n");
        buffer.append(" `id` bigint(20) NOT NULL,\n");
        buffer.append(" `name` char(100) DEFAULT NULL,\n");
        buffer.append(" PRIMARY KEY (`id`)\n");
        buffer.append(" ) ENGINE=InnoDB DEFAULT CHARSET=utf8;");
        getTemplate().update(buffer.toString());
        // Row id 1 is the row MySQLLockDAO.getExclusiveLock selects FOR UPDATE; without it, that
        // query finds no row.
        getTemplate().update("insert into eoms_system_lock (id, name) values(1,'lock');");

        buffer = new StringBuilder();
        // Column names match the MySQLLockDAO queries and MySQLLockRowMapper; resource holds at
        // most 200 characters.
        buffer.append("CREATE TABLE `eoms_lock`\n(\n");
        buffer.append("  `id` bigint(20) NOT NULL,\n");
        buffer.append("  `resource` char(200) NOT NULL,\n");
        buffer.append("  `created_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `expires_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  PRIMARY KEY (`id`)\n");
        buffer.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;");
        getTemplate().update(buffer.toString());

        buffer = new StringBuilder();
        // The composite key allows one value for each resource and property pair.
        buffer.append("CREATE TABLE `eoms_property`\n(\n");
        buffer.append("  `resource` char(200) NOT NULL,\n");
        buffer.append("  `property` char(200) NOT NULL,\n");
        buffer.append("  `value` char(200) NOT NULL,\n");
        buffer.append("  PRIMARY KEY (`resource`,`property`)\n");
        buffer.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;");
        getTemplate().update(buffer.toString());

        buffer = new StringBuilder();
        // The three process tables must keep identical columns, because MySQLAbstractProcessDAO
        // and MySQLProcessRowMapper use one SQL text and one mapping for all of them. The
        // properties and resources blobs hold the toByteArray bytes, at most 65,535 bytes each.
        buffer.append("CREATE TABLE `eoms_scheduled_process`\n(\n");
        buffer.append("  `id` bigint(20) NOT NULL,\n");
        buffer.append("  `created_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `started_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `terminated_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `expires_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `priority` int(11) DEFAULT NULL,\n");
        buffer.append("  `properties` blob,\n");
        buffer.append("  `resources` blob,\n");
        buffer.append("  `worker` bigint(20) DEFAULT NULL,\n");
        buffer.append("  PRIMARY KEY (`id`)\n");
        buffer.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;");
        getTemplate().update(buffer.toString());

        buffer = new StringBuilder();
        buffer.append("CREATE TABLE `eoms_active_process`\n(\n");
        buffer.append("  `id` bigint(20) NOT NULL,\n");
        buffer.append("  `created_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `started_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `terminated_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `expires_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `priority` int(11),\n");
        buffer.append("  `properties` blob,\n");
        buffer.append("  `resources` blob,\n");
        buffer.append("  `worker` bigint(20) DEFAULT NULL,\n");
        buffer.append("  PRIMARY KEY (`id`)\n");
        buffer.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;");
        getTemplate().update(buffer.toString());

        buffer = new StringBuilder();
        buffer.append("CREATE TABLE `eoms_terminated_process`\n(\n");
        buffer.append("  `id` bigint(20) NOT NULL,\n");
        buffer.append("  `created_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `started_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `terminated_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `expires_time` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00',\n");
        buffer.append("  `priority` int(11) DEFAULT NULL,\n");
        buffer.append("  `properties` blob,\n");
        buffer.append("  `resources` blob,\n");
        buffer.append("  `worker` bigint(20) DEFAULT NULL,\n");
        buffer.append("  PRIMARY KEY (`id`)\n");
        buffer.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;");
        getTemplate().update(buffer.toString());
    }

    // Drops every table that createDB made; with no IF EXISTS, a missing table raises an error and
    // the tables after it in this order are left in place.
    public void dropDB()
            throws Exception
    {
        getTemplate().update("drop table eoms_system");
        getTemplate().update("drop table eoms_system_lock");
        getTemplate().update("drop table eoms_lock");
        getTemplate().update("drop table eoms_property");
        getTemplate().update("drop table eoms_scheduled_process");
        getTemplate().update("drop table eoms_active_process");
        getTemplate().update("drop table eoms_terminated_process");
    }
}
