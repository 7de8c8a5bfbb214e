/*
 * Maps each row to the long value of one named column, which is id unless another column is given.
 */
package com.welreren.oms.invoker.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class LongRowMapper extends SingleColumnRowMapper<Long> {

    private final String columnName;

    public LongRowMapper(){
        this( "id" );
    }

    public LongRowMapper(@NotNull String aColumnName){
        columnName = aColumnName;
    }

    @Nullable
    @Override
    public Long mapRow(@NotNull ResultSet aResultSet, int aRow) throws SQLException {
        // ResultSet.getLong returns 0 for SQL NULL, so a null column yields 0 rather than a null
        // Long.
        return aResultSet.getLong( columnName );
    }

}
