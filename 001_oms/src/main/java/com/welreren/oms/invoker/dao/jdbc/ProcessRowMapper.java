/*
 * Builds a Process from a row by copying its scalar columns and deserializing its properties and
 * resources blobs with AbstractDAO.fromByteArray. It does not read the status from the row; every
 * Process it returns gets the status given to the mapper.
 */
package com.welreren.oms.invoker.dao.jdbc;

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

public class ProcessRowMapper extends SingleColumnRowMapper<Process> {

    /**
     * Shared by all rows this instance maps, so each status being queried needs its own mapper.
     */
    private ProcessStatus status;

    public ProcessRowMapper(ProcessStatus aStatus){
        status = aStatus;
    }

    @Override
    public Process mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        Process result = new Process();
        result.setStatus( status );
        result.setID(aResultSet.getLong("id"));
        result.setCreated(aResultSet.getTimestamp("created"));
        result.setStarted(aResultSet.getTimestamp("started"));
        result.setTerminated(aResultSet.getTimestamp("terminated"));
        result.setExpires(aResultSet.getTimestamp("expires"));
        // getInt and getLong return 0 for SQL NULL, so a missing priority or worker reads as 0.
        result.setPriority(aResultSet.getInt("priority"));
        result.setWorker(aResultSet.getLong("worker"));
        Map properties = null;
        try {
            properties = (Map) AbstractDAO.fromByteArray( aResultSet.getBytes("properties") );
            // A null blob, which is what AbstractDAO writes for an empty map, becomes an empty
            // map, so the Process never receives null properties.
            if( properties == null ) {
                properties = new HashMap<>();
            }
        } catch (Throwable t) {
            // Any failure, including an unknown class or a blob that is not a Map, is rethrown as
            // SQLException so it passes through JdbcTemplate's SQL error handling.
            throw new SQLException("can not read properties", t);
        }
        result.setProperties( properties );
        List<ProcessResource> resources = null;
        try {
            resources = (List<ProcessResource>) AbstractDAO.fromByteArray( aResultSet.getBytes("resources") );
            if( resources == null ) {
                resources = new ArrayList<>();
            }
        } catch (Throwable t) {
            throw new SQLException("can not read resources", t);
        }
        result.setResources( resources );
        return result;
    }
}
