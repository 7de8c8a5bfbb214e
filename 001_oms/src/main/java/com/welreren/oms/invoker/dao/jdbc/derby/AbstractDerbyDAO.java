/*
 * Empty common base for these Derby DAOs; it adds nothing to AbstractJdbcDAO.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.jdbc.AbstractJdbcDAO;

public abstract class AbstractDerbyDAO extends AbstractJdbcDAO {
	
}
