/*
 * Implements process storage over one process table whose name, sort column and row mapper a
 * subclass sets through the protected setters in its constructor, before any query runs. The
 * methods build SQL by joining the table name into the text and run it through getTemplate().
 * Reads return Process objects built by processRowMapper. Writes pass resources and properties
 * through toByteArray before binding them. So one SQL text serves the scheduled, active and
 * terminated tables, which share one column layout.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.dao.jdbc.LongRowMapper;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessDAO;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class MySQLAbstractProcessDAO extends AbstractMySQLDAO implements ProcessDAO
{
    /**
     * Stateless extractor that reports whether the query matched a row: Boolean.TRUE for one or
     * more rows, null for none, which getExclusiveLock turns into true or false.
     */
    private static final class ProcessLockResultSetExtractor
            implements ResultSetExtractor
    {
        public Object extractData(ResultSet aResultSet)
                throws SQLException, DataAccessException
        {
            return aResultSet.next() ? Boolean.TRUE : null;
        }
    }

    
    /**
     * Builds Process objects tagged with this table's status; it stays null until a subclass calls
     * setProcessRowMapper, so queries have no mapper before then.
     */
    protected RowMapper<Process> processRowMapper;

    protected static ProcessLockResultSetExtractor PROCESS_LOCK_RS_EXTRACTOR = new ProcessLockResultSetExtractor();
    protected static LongRowMapper ID_ROW_MAPPER = new LongRowMapper();
    private String tableName;
    /**
     * SQL fragment placed as is after order by in selectByOrderedTimestamp, so it may carry a
     * direction, as in terminated_time desc.
     */
    private String orderByTimestamp;

    protected void setTableName(String aName)
    {
        tableName = aName;
    }

    protected void setProcessRowMapper(RowMapper<Process> aProcessRowMapper)
    {
        processRowMapper = aProcessRowMapper;
    }

    protected String getTableName()
    {
        return tableName;
    }

    public String getOrderByTimestamp()
    {
        return orderByTimestamp;
    }

    public void setOrderByTimestamp(String aOrderByTimestamp)
    {
        orderByTimestamp = aOrderByTimestamp;
    }

    public void delete(long aID)
            throws Exception
    {
        getTemplate().update("delete from " + getTableName() + " where id=?", new Object[] { Long.valueOf(aID) });
    }

    public List<Long> iterate()
            throws Exception
    {
        return getTemplate().query("select id from " + getTableName(), ID_ROW_MAPPER);
    }

    public Process selectByID(long aID)
            throws Exception
    {
        // The mapper reads columns by name, so their order here does not matter; an id with no row
        // gives an empty list and so null.
        List<Process> result = getTemplate().query("select " + "id, " + "created_time, " + "started_time, " + "terminated_time, " + "expires_time, " + "resources, " + "priority, " + "worker, " + "properties " + "from " + getTableName() + " where id=?", processRowMapper, new Object[] { Long.valueOf(aID) });

        return result.isEmpty() ? null : result.get(0);
    }

    public List<Process> load(int aOffset, int aRecordsNumber)
            throws Exception
    {
        // Pages in id order: load(40, 20) adds limit 20 offset 40 and returns the 41st to 60th
        // rows, so callers step the offset by the record count.
        return getTemplate().query("select " + "id, " + "created_time, " + "started_time, " + "terminated_time, " + "expires_time, " + "resources, " + "priority, " + "worker, " + "properties " + "from " + getTableName() + " order by " + "id" + " limit " + aRecordsNumber + " offset " + aOffset, processRowMapper);
    }

    public List<Process> load()
            throws Exception
    {
        // Always throws, so callers must use the paged load.
        throw new UnsupportedOperationException("this call could lead to out-of-memory on the heavy-loaded systems -> please use load via offsets");
    }

    public boolean getExclusiveLock(long aID)
            throws Exception
    {
        // FOR UPDATE locks the matched row until the enclosing transaction ends, so the lock
        // outlasts this call only inside a transaction. Returns true when the row exists and false
        // when no row has that id.
        return getTemplate().query("select id from " + getTableName() + " where id=? for update", PROCESS_LOCK_RS_EXTRACTOR, new Object[] { Long.valueOf(aID) }) != null;
    }

    public void insert(Process aProcess)
            throws Exception
    {
        // Parameters follow the column list order, priority before resources; resources and
        // properties are bound as the bytes from toByteArray.
        getTemplate().update("insert into " + getTableName() + " (id,created_time,started_time,terminated_time,expires_time,priority,resources,worker, properties) values(?,?,?,?,?,?,?,?,?)", new Object[] { aProcess.getID(), aProcess.getCreated(), aProcess.getStarted(), aProcess.getTerminated(), aProcess.getExpires(), aProcess.getPriority(), toByteArray(aProcess.getResources()), aProcess.getWorker(), toByteArray(aProcess.getProperties()) });
    }

    public void update(Process aProcess)
            throws Exception
    {
        // Rewrites every column of the row with the same id; id is bound last to match the where
        // clause.
        getTemplate().update("update " + getTableName() + " set created_time=?, started_time=?, terminated_time=?, expires_time=?, priority=?, resources=?, worker=?, properties=? where id=?", new Object[] { aProcess.getCreated(), aProcess.getStarted(), aProcess.getTerminated(), aProcess.getExpires(), aProcess.getPriority(), toByteArray(aProcess.getResources()), aProcess.getWorker(), toByteArray(aProcess.getProperties()), aProcess.getID() });
    }

    public long count()
            throws Exception
    {
        return getTemplate().queryForObject("select count(id) from " + getTableName(), Long.class).longValue();
    }

    public void reset()
            throws Exception
    {
        getTemplate().update("delete from " + getTableName());
    }

    public List<Process> selectByIDLike(long aID, int aLimit)
            throws Exception
    {
        // Matches ids whose decimal text contains the digits of aID: aID 12 finds 12, 512 and
        // 1203, ordered by id and capped at aLimit rows.
        return getTemplate().query("select * from " + getTableName() + " where id like '%" + aID + "%' order by id limit ?", processRowMapper, new Object[] { Integer.valueOf(aLimit) });
    }

    public List<Process> selectByOrderedTimestamp(int aLimit)
            throws Exception
    {
        // Returns the first aLimit rows sorted by the subclass's column, for example oldest
        // created first for scheduled processes.
        return getTemplate().query("select * from " + getTableName() + " order by " + getOrderByTimestamp() + " limit ?", processRowMapper, new Object[] { Integer.valueOf(aLimit) });
    }

    public List<Process> selectForTimeInterval(ProcessStatus aStatus, long aStartTimestamp, long aEndTimestamp, int aOffset, int aRecordsNumber)
            throws Exception
    {
        String rowName;
        long startTimestamp = aStartTimestamp;
        long endTimestamp = aEndTimestamp;
        // Reversed bounds are put back in order: start 200 and end 100 become the range 100 to
        // 200, with both ends inclusive.
        if (endTimestamp < startTimestamp) {
            endTimestamp = aStartTimestamp;
            startTimestamp = aEndTimestamp;
        }

        // The status picks the column to filter on; any status other than SCHEDULED or ACTIVE,
        // null included, uses terminated_time.
        if (aStatus == ProcessStatus.SCHEDULED)
            rowName = "created_time";
        else if (aStatus == ProcessStatus.ACTIVE)
            rowName = "started_time";
        else {
            rowName = "terminated_time";
        }
        // Timestamps are written as literals in the JVM default time zone. Offset 20 with 10
        // records gives LIMIT 20, 10, which is rows 21 to 30; an offset of zero or less gives
        // LIMIT 10.
        return getTemplate().query("select * from " + getTableName() + " WHERE " + rowName + " >= TIMESTAMP('" + new Timestamp(startTimestamp) + "')" + " AND " + rowName + " <= TIMESTAMP('" + new Timestamp(endTimestamp) + "')" + " order by " + "id" + " LIMIT " + new StringBuilder().append(aOffset > 0 ? aOffset + ", " : "").append(aRecordsNumber).toString(), processRowMapper);
    }
}
