/*
 * Turns a row of any process table into a Process tagged with the status given at construction. It
 * reads each column by name, so it works with explicit column lists and with select *. The
 * properties and resources blobs are decoded through AbstractDAO.fromByteArray. A null result
 * becomes an empty collection, and any decoding or cast failure becomes an SQLException.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.dao.AbstractDAO;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessResource;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.SingleColumnRowMapper;

public class MySQLProcessRowMapper extends SingleColumnRowMapper<Process>
{
    private ProcessStatus status;

    public MySQLProcessRowMapper(ProcessStatus aStatus)
    {
        this.status = aStatus;
    }

    public Process mapRow(ResultSet aResultSet, int aRow)
            throws SQLException
    {
        Process result = new Process();

        result.setStatus(this.status);

        result.setID(aResultSet.getLong("id"));

        result.setCreated(aResultSet.getTimestamp("created_time"));

        result.setStarted(aResultSet.getTimestamp("started_time"));

        result.setTerminated(aResultSet.getTimestamp("terminated_time"));

        result.setExpires(aResultSet.getTimestamp("expires_time"));

        // JDBC getInt and getLong return 0 for SQL NULL, so a row without priority or worker maps
        // to 0.
        result.setPriority(aResultSet.getInt("priority"));

        result.setWorker(aResultSet.getLong("worker"));

        Map properties = null;
        try {
            // The cast to Map is checked at run time, so a decoded object of another type throws
            // here and is caught below.
            properties = (Map)AbstractDAO.fromByteArray(aResultSet.getBytes("properties"));

            if (properties == null) {
                properties = new HashMap();
            }
        }
        catch (Throwable t) {
            // Catching Throwable turns every failure, errors included, into an SQLException that
            // names the column.
            throw new SQLException("can not read properties", t);
        }

        result.setProperties(properties);

        List<ProcessResource> resources = null;
        try {
            resources = (List)AbstractDAO.fromByteArray(aResultSet.getBytes("resources"));

            if (resources == null) {
                resources = new ArrayList<>();
            }
        }
        catch (Throwable t) {
            throw new SQLException("can not read resources", t);
        }

        result.setResources(resources);

        return result;
    }
}
