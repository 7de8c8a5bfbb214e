/*
 * Implements the process store for SQL Server over one table whose name a subclass sets in its
 * constructor, along with the row mapper and the column used for timestamp ordering. Every
 * statement concatenates that table name, so it must be set before any query runs. Reads go
 * through the shared template and the process row mapper. Inserts and updates pass resources and
 * properties through toByteArray first. Paging uses TOP with a NOT IN subquery over the first ids,
 * and row locking uses table hints that hold until the caller's transaction ends.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.jdbc.LongRowMapper;
import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessDAO;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class MSSQLAbstractProcessDAO extends AbstractMSSQLDAO implements ProcessDAO {

	/**
	 * Turns result rows into Process objects; each subclass supplies one built for its table's
	 * status.
	 */
	protected ProcessRowMapper processRowMapper;

	/**
	 * One instance serves every DAO because the extractor keeps no state between calls.
	 */
	protected static ProcessLockResultSetExtractor PROCESS_LOCK_RS_EXTRACTOR = new ProcessLockResultSetExtractor();

	protected static LongRowMapper ID_ROW_MAPPER = new LongRowMapper();

	private String tableName;

	/**
	 * Placed verbatim after ORDER BY, so it may carry a direction such as desc.
	 */
	private String orderByTimestamp;

	protected void setTableName(final String aName) {
		tableName = aName;
	}

	protected void setProcessRowMapper(final ProcessRowMapper aProcessRowMapper) {
		processRowMapper = aProcessRowMapper;
	}

	protected String getTableName() {
		return tableName;
	}

	public String getOrderByTimestamp() {
		return orderByTimestamp;
	}

	public void setOrderByTimestamp(final String aOrderByTimestamp) {
		orderByTimestamp = aOrderByTimestamp;
	}

	@Override
	public void delete(final long aID) throws Exception {
		getTemplate().update("delete from " + getTableName() + " where id=?", aID);
	}

	@Override
	public List<Long> iterate() throws Exception {
		// Returns every id in the table in one list, with no paging.
		return getTemplate().query("select id from " + getTableName(), ID_ROW_MAPPER);
	}

	@Override
	public Process selectByID(final long aID) throws Exception {
		final List<Process> result = getTemplate().query("select id, created, started, terminated, expires, resources, priority, worker, properties from " + getTableName() + " where id=?", processRowMapper, aID);
		// Null when no row matches; id is the primary key in the created tables, so at most one
		// row can come back.
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<Process> load(final int aOffset, final int aRecordsNumber) throws Exception {
		// Skips the first aOffset ids in id order and takes the next aRecordsNumber rows: offset
		// 20 with 10 records gives the 21st to 30th rows. With offset 0 the subquery selects
		// nothing, so nothing is skipped.
		return getTemplate().query("select top " + aRecordsNumber + " id, created, started, terminated, expires, resources, priority, worker, properties from " + getTableName() + " where id not in (select top " + aOffset + " id from " + getTableName() + " order by id) order by id", processRowMapper);
	}

	@Override
	public List<Process> load() throws Exception {
		throw new UnsupportedOperationException("this call could lead to out-of-memory on the heavy-loaded systems -> please use load via offsets");
	}

	@Override
	public boolean getExclusiveLock(final long aID) throws Exception {
		// The updlock hint keeps the row locked against other updaters until the surrounding
		// transaction ends; true means the row exists and is now held, false means no row has that
		// id.
		return getTemplate().query("select id from " + getTableName() + " with (rowlock, updlock) where id=? ",
			PROCESS_LOCK_RS_EXTRACTOR, aID) != null;
	}

	@Override
	public void insert(final Process aProcess) throws Exception {
		// Values follow this column list, which puts priority before resources, so both lists must
		// change together.
		getTemplate().update("insert into " + getTableName() + " (id,created,started,terminated,expires,priority,resources,worker, properties) values(?,?,?,?,?,?,?,?,?)", aProcess.getID(), aProcess.getCreated(), aProcess.getStarted(), aProcess.getTerminated(), aProcess.getExpires(), aProcess.getPriority(), toByteArray(aProcess.getResources()), aProcess.getWorker(), toByteArray(aProcess.getProperties()));
	}

	@Override
	public void update(final Process aProcess) throws Exception {
		// The id is bound last for the WHERE clause; every other column is overwritten.
		getTemplate().update("update " + getTableName() + " set created=?, started=?, terminated=?, expires=?, priority=?, resources=?, worker=?, properties=? where id=?", aProcess.getCreated(), aProcess.getStarted(), aProcess.getTerminated(), aProcess.getExpires(), aProcess.getPriority(), toByteArray(aProcess.getResources()), aProcess.getWorker(), toByteArray(aProcess.getProperties()), aProcess.getID());
	}

	@Override
	public long count() throws Exception {
		return getTemplate().queryForObject("select count(id) from " + getTableName(), Long.class);
	}

	@Override
	public void reset() throws Exception {
		// Removes every row of this subclass's table only.
		getTemplate().update("delete from " + getTableName());
	}

	@Override
	public List<Process> selectByIDLike(final long aID, final int aLimit) throws Exception {
		// Matches the id as text anywhere inside the stored id: 42 finds 42, 142 and 4200, capped
		// at aLimit rows in id order.
		return getTemplate().query("select top " + aLimit + " * from " + getTableName() + " where id like '%" + aID + "%' order by id", processRowMapper);
	}

	@Override
	public List<Process> selectByOrderedTimestamp(final int aLimit) throws Exception {
		// The order comes from the subclass's timestamp setting, for example newest terminated
		// first.
		return getTemplate().query("select top " + aLimit + " * from " + getTableName() + " order by " + getOrderByTimestamp(), processRowMapper);
	}

	@Override
	public List<Process> selectForTimeInterval(final ProcessStatus aStatus, final long aStartTimestamp, final long aEndTimestamp, final int aOffset, final int aRecordsNumber) throws Exception {
		long startTimestamp = aStartTimestamp;
		long endTimestamp = aEndTimestamp;

		// Swaps reversed bounds, so start 200 and end 100 query the same range as 100 to 200.
		if (endTimestamp < startTimestamp) {
			endTimestamp = aStartTimestamp;
			startTimestamp = aEndTimestamp;
		}

		final String rowName;
		// Any status other than scheduled or active, null included, falls through to the
		// terminated column.
		if (aStatus == ProcessStatus.SCHEDULED) {
			rowName = "created";
		} else if (aStatus == ProcessStatus.ACTIVE) {
			rowName = "started";
		} else {
			rowName = "terminated";
		}

		// BETWEEN includes both ends. The Timestamp text is in the JVM default time zone. The
		// offset subquery skips the first rows of the same interval.
		final String interval = " WHERE " + rowName + " between '" + new Timestamp(startTimestamp) + "' and '" + new Timestamp(endTimestamp) + "' ";
		// The offset clause is omitted when aOffset is zero or negative.
		return getTemplate().query("select top " + aRecordsNumber + " * from " + getTableName()
			+ interval
			+ (aOffset > 0 ? ("AND id not in (select top " + aOffset + " id from " + getTableName() + interval + "order by id)") : "")
			+ " order by id", processRowMapper);
	}

	/**
	 * Returns TRUE when the query yields at least one row and null when it yields none;
	 * getExclusiveLock tests for null.
	 */
	private static final class ProcessLockResultSetExtractor implements ResultSetExtractor {
		@Override
		public Object extractData(final ResultSet aResultSet) throws SQLException, DataAccessException {
			return aResultSet.next() ? Boolean.TRUE : null;
		}
	}

}
