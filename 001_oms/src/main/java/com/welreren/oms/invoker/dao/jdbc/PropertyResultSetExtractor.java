/*
 * Collects every row of a result set into a map from the string in the name column to the string
 * in the value column.
 */
package com.welreren.oms.invoker.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class PropertyResultSetExtractor implements ResultSetExtractor {

    private String nameColumn, valueColumn;

    public PropertyResultSetExtractor(String aNameColumn, String aValueColumn) {
        nameColumn = aNameColumn;
        valueColumn = aValueColumn;
    }

    @Override
    public Object extractData(ResultSet aResultSet) throws SQLException, DataAccessException {
        Map<String, String> result = new HashMap<>();
        while( aResultSet.next() ){
            // A repeated name keeps the value from the last row read, and an empty result gives an
            // empty map.
            result.put( aResultSet.getString( nameColumn ),  aResultSet.getString( valueColumn ) );
        }
        return result;
    }
}
