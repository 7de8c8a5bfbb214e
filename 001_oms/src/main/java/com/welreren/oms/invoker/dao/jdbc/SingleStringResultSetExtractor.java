/*
 * Returns the string in the named column of the first row only and ignores any further rows.
 */
package com.welreren.oms.invoker.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class SingleStringResultSetExtractor implements ResultSetExtractor {

    private String column;

    public SingleStringResultSetExtractor(String aColumn){
        column = aColumn;
    }

    @Override
    public Object extractData(ResultSet aResultSet) throws SQLException, DataAccessException {
        String result = null;
        if( aResultSet.next() ){
            result = aResultSet.getString( column );
        }
        // Null when the result set is empty or the first row's value is SQL NULL.
        return result;
    }
}
