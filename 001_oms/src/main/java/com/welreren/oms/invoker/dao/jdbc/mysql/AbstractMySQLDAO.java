/*
 * Gives the MySQL DAOs in this package a shared base; it adds no members to AbstractJdbcDAO.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.dao.jdbc.AbstractJdbcDAO;

public abstract class AbstractMySQLDAO extends AbstractJdbcDAO
{
}
