/*
 * Gives JDBC DAOs a JdbcTemplate built from the injected DataSource, on top of the blob
 * serialization from AbstractDAO. getTemplate returns null until setDataSource has been called.
 */
package com.welreren.oms.invoker.dao.jdbc;

import com.welreren.oms.invoker.dao.AbstractDAO;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class AbstractJdbcDAO extends AbstractDAO {

    private JdbcTemplate template;

    public void setDataSource(@NotNull DataSource aDataSource) {
        template = new JdbcTemplate( aDataSource );
    }

    @NotNull
    public JdbcTemplate getTemplate(){
        return template;
    }

}
