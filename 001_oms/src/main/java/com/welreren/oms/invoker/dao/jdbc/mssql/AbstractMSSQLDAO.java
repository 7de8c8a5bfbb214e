/*
 * Common SQL Server base class that adds nothing to the shared JDBC base.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.jdbc.AbstractJdbcDAO;

public abstract class AbstractMSSQLDAO extends AbstractJdbcDAO {
}
