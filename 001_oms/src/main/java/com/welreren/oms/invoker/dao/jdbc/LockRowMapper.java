/*
 * Maps one row of a lock query to a LockToken, copying the id, the created and expires timestamps
 * and the resource column. It reads columns by name, so the query must select all four.
 */
package com.welreren.oms.invoker.dao.jdbc;

import com.welreren.oms.invoker.service.lock.LockToken;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.SingleColumnRowMapper;

public class LockRowMapper extends SingleColumnRowMapper<LockToken> {

    @Override
    public LockToken mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        LockToken result = new LockToken();
        result.setID( aResultSet.getLong("id") );
        result.setCreated( aResultSet.getTimestamp("created") );
        result.setExpires( aResultSet.getTimestamp("expires") );
        result.setResourceID( aResultSet.getString("resource") );
        return result;
    }
}
