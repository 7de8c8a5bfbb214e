/*
 * Gives a Derby table of process rows the full set of ProcessDAO operations. A subclass
 * constructor supplies the table name, the ORDER BY text and the row mapper before any query runs.
 * Every statement splices those values into SQL text and runs through the inherited template, and
 * every read that returns Process objects maps rows through processRowMapper. Inserts and updates
 * store resources and properties as BLOBs. Paged reads skip an offset by excluding the first ids
 * in id order, and a size of zero or less returns an empty list without querying.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.jdbc.LongRowMapper;
import com.welreren.oms.invoker.dao.jdbc.ProcessRowMapper;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessDAO;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyAbstractProcessDAO extends AbstractDerbyDAO implements ProcessDAO {

	/**
	 * Built by the subclass with its ProcessStatus; every query that returns Process objects maps
	 * rows through it.
	 */
	protected ProcessRowMapper processRowMapper;
	/**
	 * Shared by every instance of every subclass; the extractor class declares no fields, so one
	 * copy serves all lock queries.
	 */
	protected static ProcessLockResultSetExtractor PROCESS_LOCK_RS_EXTRACTOR = new ProcessLockResultSetExtractor();
	protected static LongRowMapper ID_ROW_MAPPER = new LongRowMapper();
	private String tableName;
	/**
	 * Placed into the SQL verbatim, so it may carry a sort direction as well as a column, e.g.
	 * "terminated  desc".
	 */
	private String orderByTimestamp;

	protected void setTableName(String aName) {
		tableName = aName;
	}

	protected void setProcessRowMapper(ProcessRowMapper aProcessRowMapper) {
		processRowMapper = aProcessRowMapper;
	}

	protected String getTableName() {
		return tableName;
	}

	public String getOrderByTimestamp() {
		return orderByTimestamp;
	}

	public void setOrderByTimestamp(String aOrderByTimestamp) {
		orderByTimestamp = aOrderByTimestamp;
	}

	@Override
	public void delete(long aID) throws Exception {
		// Deleting an absent id changes no rows and raises no error.
		getTemplate().update("delete from " + getTableName() + " where id=?", new Object[] { aID });
	}

	@Override
	public List<Long> iterate() throws Exception {
		return getTemplate().query("select id from " + getTableName(), ID_ROW_MAPPER);
	}

	@Override
	public Process selectByID(long aID) throws Exception {
		// Selects by primary key, so there is at most one row; an absent id yields null rather
		// than an exception.
		List<Process> result = getTemplate().query("select id, created, started, terminated, expires, resources, priority, worker, properties from " + getTableName() + " where id=?", processRowMapper,
				new Object[] { aID });
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<Process> load(int aOffset, int aRecordsNumber) throws Exception {
		// Example: offset 20 and records 10 exclude the first 20 ids and return the next 10, rows
		// 21 to 30 by id; an offset of 0 or less drops the subquery.
		if (aRecordsNumber > 0) {
			return getTemplate()
					.query("select id, created, started, terminated, expires, resources, priority, worker, properties from " + getTableName()
							+ (aOffset > 0 ? " where id not in (select id from " + getTableName() + " order by id FETCH FIRST " + aOffset + " ROWS ONLY)" : "")
							+ " order by id FETCH FIRST " + aRecordsNumber + " ROWS ONLY", processRowMapper);
		} else {
			return new ArrayList<Process>();
		}
	}

	@Override
	public List<Process> load() throws Exception {
		// Always throws, so callers must page through load(offset, records).
		throw new UnsupportedOperationException("this call could lead to out-of-memory on the heavy-loaded systems -> please use load via offsets");
	}

	@Override
	public boolean getExclusiveLock(long aID) throws Exception {
		// FOR UPDATE asks Derby to lock the row for the current transaction; the extractor returns
		// null for a missing row, which makes this return false.
		return getTemplate().query("select id from " + getTableName() + " where id=? for update", PROCESS_LOCK_RS_EXTRACTOR, new Object[] { aID }) != null;
	}

	@Override
	public void insert(Process aProcess) throws Exception {
		// Parameters must follow the column list, with priority before resources; both BLOB
		// columns get the bytes returned by toByteArray.
		getTemplate().update(
				"insert into " + getTableName() + " (id,created,started,terminated,expires,priority,resources,worker, properties) values(?,?,?,?,?,?,?,?,?)", aProcess.getID(),
				aProcess.getCreated(), aProcess.getStarted(), aProcess.getTerminated(), aProcess.getExpires(), aProcess.getPriority(),
				new SqlParameterValue(Types.BLOB, toByteArray(aProcess.getResources())), aProcess.getWorker(), new SqlParameterValue(Types.BLOB, toByteArray(aProcess.getProperties())));
	}

	@Override
	public void update(Process aProcess) throws Exception {
		// The id binds last, to the where clause; every other column, created included, is
		// overwritten from aProcess.
		getTemplate().update(
				"update " + getTableName()
						+ " set created=?, started=?, terminated=?, expires=?, priority=?, resources=?, worker=?, properties=? where id=?",
				aProcess.getCreated(), aProcess.getStarted(), aProcess.getTerminated(), aProcess.getExpires(), aProcess.getPriority(),
				new SqlParameterValue(Types.BLOB, toByteArray(aProcess.getResources())), aProcess.getWorker(),
				new SqlParameterValue(Types.BLOB, toByteArray(aProcess.getProperties())), aProcess.getID());
	}

	@Override
	public void reset() throws Exception {
		// Empties only this subclass's table.
		getTemplate().update("delete from " + getTableName());
	}

	@Override
	public long count() throws Exception {
		return getTemplate().queryForObject("select count(id) from " + getTableName(), Long.class);
	}

	@Override
	public List<Process> selectByIDLike(long aID, final int aLimit) throws Exception {
		if (aLimit > 0) {
			// Matches the id's decimal text as a substring: aID 12 matches 12, 112 and 1203,
			// returning at most aLimit of them in id order.
			return getTemplate().query("select * from " + getTableName() + " where cast(id as char(100)) like '%" + aID + "%' order by id FETCH FIRST " + aLimit + " ROWS ONLY", processRowMapper);
		} else {
			return new ArrayList<Process>();
		}
	}

	@Override
	public List<Process> selectByOrderedTimestamp(final int aLimit) throws Exception {
		if (aLimit > 0) {
			// Column and direction come from the subclass, so this returns the aLimit rows that
			// come first in that order.
			return getTemplate().query("select * from " + getTableName() + " order by " + getOrderByTimestamp() + " FETCH FIRST " + aLimit + " ROWS ONLY", processRowMapper);
		} else {
			return new ArrayList<Process>();
		}
	}

	@Override
	public List<Process> selectForTimeInterval(ProcessStatus aStatus, long aStartTimestamp, long aEndTimestamp, final int aOffset, final int aRecordsNumber) throws Exception {
		long startTimestamp = aStartTimestamp;
		long endTimestamp = aEndTimestamp;
		// Reversed bounds are swapped, e.g. start 5000 and end 1000 query the range 1000 to 5000.
		if (endTimestamp < startTimestamp) {
			endTimestamp = aStartTimestamp;
			startTimestamp = aEndTimestamp;
		}
		String rowName;
		// SCHEDULED filters on created, ACTIVE on started, and any other status on terminated.
		if (aStatus == ProcessStatus.SCHEDULED) {
			rowName = "created";
		} else if (aStatus == ProcessStatus.ACTIVE) {
			rowName = "started";
		} else {
			rowName = "terminated";
		}
		if (aRecordsNumber > 0) {
			// The offset subquery skips the first rows of the same interval.
			String interval = " WHERE " + rowName + " >= TIMESTAMP('" + new Timestamp(startTimestamp) + "')" + " AND " + rowName + " <= TIMESTAMP('"
							+ new Timestamp(endTimestamp) + "')";
			// Both bounds are inclusive and are written as java.sql.Timestamp text, in the JVM's
			// default time zone, for TIMESTAMP() to parse.
			return getTemplate().query(
					"select * from " + getTableName() + interval + (aOffset > 0 ? "AND id not in (select id from " + getTableName() + interval + " order by id FETCH FIRST " + aOffset + " ROWS ONLY)" : "")
							+ " order by id FETCH FIRST " + aRecordsNumber + " ROWS ONLY", processRowMapper);
		} else {
			return new ArrayList<Process>();
		}
	}

	// Yields TRUE when the locked row exists, null otherwise.
	private static final class ProcessLockResultSetExtractor implements ResultSetExtractor {

		@Override
		public Object extractData(ResultSet aResultSet) throws SQLException, DataAccessException {
			return aResultSet.next() ? Boolean.TRUE : null;
		}
	}

}
