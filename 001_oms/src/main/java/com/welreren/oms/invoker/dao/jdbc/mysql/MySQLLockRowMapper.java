/*
 * Turns an eoms_lock row into a LockToken by reading id, created_time, expires_time and resource
 * by column name, so the query must select all four.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.service.lock.LockToken;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.SingleColumnRowMapper;

public class MySQLLockRowMapper extends SingleColumnRowMapper<LockToken>
{
    /**
     * Replaces the single-column mapping entirely; aRow is not used.
     */
    public LockToken mapRow(ResultSet aResultSet, int aRow)
            throws SQLException
    {
        LockToken result = new LockToken();

        result.setID(aResultSet.getLong("id"));

        result.setCreated(aResultSet.getTimestamp("created_time"));

        result.setExpires(aResultSet.getTimestamp("expires_time"));

        result.setResourceID(aResultSet.getString("resource"));

        return result;
    }
}
